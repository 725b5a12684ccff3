#!/bin/bash
# Maven puts no AAR on a class path. Run by the pom in target/ with the project's folder as $1:
# every AAR's classes go into classes/ (the support libraries last, so that their classes win over
# androidx.core's copies of the same names), Robolectric's test AARs into test-classes/, and
# Debian's aapt makes R and resources.ap_ from the app's resources and the AARs'.
set -e
rm -rf aars generated-sources/r
mkdir -p aars classes test-classes generated-sources/r
for f in $(ls aar-files/*.aar | grep -v com.android.support) $(ls aar-files/com.android.support*.aar); do
  d=aars/$(basename $f .aar)
  unzip -qo $f -d $d
  to=classes
  case $d in *androidx.test*) to=test-classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do
    # exit 11: a jar with nothing but META-INF (support-v4 only gathers the others)
    if [ -f $j ]; then unzip -qo $j -x 'META-INF/*' -d $to || [ $? = 11 ]; fi
  done
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    packages=$packages:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
    # byte-identical res trees (androidx copies of support ones) are passed once
    h=$(cd $d/res && find . -type f | sort | xargs sha1sum | sha1sum | cut -c1-40)
    case " $seen " in *" $h "*) ;; *) seen="$seen $h"; res="$res -S $d/res";; esac
  fi
done
aapt package -f -m --auto-add-overlay -M $1/src/main/AndroidManifest.xml -S $1/src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages ${packages#:} -F resources.ap_
