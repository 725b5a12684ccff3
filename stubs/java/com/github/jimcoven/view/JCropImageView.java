// Small stand-in for com.github.jimcoven JCropImageView; holds only the members the app calls
// (it is used as a plain ImageView: constructors only).
package com.github.jimcoven.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class JCropImageView extends ImageView {

    public JCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
