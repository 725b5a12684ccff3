package com.mivarix.welcomecoordinator;

public final class R {
  public static final class attr {

    public static final int destiny=0x7f0400a5;
    public static final int indicatorSelected=0x7f0400ec;
    public static final int indicatorUnselected=0x7f0400ed;
    public static final int scrollingEnabled=0x7f0401a4;
    public static final int showIndicators=0x7f0401af;
    public static final int view_behavior=0x7f040213;
  }
  public static final class styleable {

    public static final int[] WelcomeCoordinatorLayout={
      0x7f0400ec, 0x7f0400ed, 0x7f0401a4, 0x7f0401af };
    public static final int WelcomeCoordinatorLayout_indicatorSelected=0;

    public static final int WelcomeCoordinatorLayout_indicatorUnselected=1;

    public static final int WelcomeCoordinatorLayout_scrollingEnabled=2;

    public static final int WelcomeCoordinatorLayout_showIndicators=3;

    public static final int[] WelcomePageLayout_LayoutParams={
      0x7f0400a5, 0x7f040213 };
    public static final int WelcomePageLayout_LayoutParams_destiny=0;

    public static final int WelcomePageLayout_LayoutParams_view_behavior=1;

  }
}
