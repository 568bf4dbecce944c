#!/usr/bin/env bash
# Does for Maven what Android's build does: unpacks the AARs' classes, links the app's manifest,
# resources and assets with Capacitor's and the AARs' through Debian's aapt into target/resources.ap_
# (read by Robolectric) and the R classes of the libraries, and makes the APKs the tests download.
set -euo pipefail
cap=$1 t=target
res=() pkgs=()
rm -rf $t/aar-res
mkdir -p $t/aar-res $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  name=$(basename $aar) dir=$t/aar-res/${name%.aar}
  unzip -qo $aar -d $dir
  # Test-scope AARs (Robolectric's) only give classes to the tests.
  out=$t/classes; [ $aar = $t/aar/$name ] || { out=$t/test-classes; rm -rf $dir/res; }
  [ -f $dir/classes.jar ] && unzip -qo $dir/classes.jar -d $out
  [ -d $dir/res ] || continue
  # This aapt takes only the long form of an id declaration.
  find $dir/res -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  res+=(-S $dir/res)
  [ -s $dir/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml))
done
link() {
  aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $cap/res "${res[@]}" \
    -A src/main/assets -A $cap/assets "$@"
}
link -F $t/resources.ap_ -m -J $t/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties

# For the tests: version 2 of the app, signed once with the app's key and once with another.
link -F $t/v2.apk --version-code 2 --replace-version
rm -f $t/llaves.jks
for alias in app otra; do
  keytool -genkeypair -keystore $t/llaves.jks -storepass secreto -alias $alias -keyalg RSA \
    -dname CN=$alias -validity 3650 2>/dev/null
  apksigner sign --ks $t/llaves.jks --ks-pass pass:secreto --ks-key-alias $alias \
    --v4-signing-enabled false --out $t/v2-$alias.apk $t/v2.apk
done
keytool -exportcert -keystore $t/llaves.jks -storepass secreto -alias app -file $t/app.cer
