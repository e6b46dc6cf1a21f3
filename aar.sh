# Unpacks the AARs, makes R with aapt, compiles R and stubs/, makes the stand-in's key store.
set -e
g=target/generated-sources/r
mkdir -p $g target/classes target/aar
res= pkgs= n=0
for f in $(sed -n 's/^[^=]*aar=//p' target/deps); do
  n=$((n+1)); d=target/aar/$n
  unzip -qo $f -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d target/classes
  [ ! -d $d/res ] || res="$res -S $d/res"
  [ ! -s $d/R.txt ] || pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $g -F target/resources.ap_ --extra-packages ${pkgs#:}
javac -nowarn -d target/classes -cp "$1:target/classes" $(find $g stubs -name '*.java')
[ -f target/vendor.p12 ] || keytool -genkeypair -keystore target/vendor.p12 -storepass changeit -alias vendor -keyalg RSA \
  -dname CN=api.vendor.example -ext SAN=dns:api.vendor.example -validity 36500 -storetype PKCS12
