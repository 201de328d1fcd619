#!/usr/bin/env bash
# 用 Debian 的 aapt 编译应用与各 AAR 的资源，生成 Robolectric 读取的 resources.ap_ 和各库的 R 类。
# aapt v1 要求 attr 的类型号为 0x01，而 R.java 中 anim = 0x01、attr = 0x04：
# 编译时 public.xml 里 anim 写成 0x7f04，编译后用 resids.py 把 0x01 与 0x04 对调回来。
set -euo pipefail
cd "$(dirname "$0")/../.."
T=target
U=$T/aar-unpacked
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$U" "$T/r-gen" "$T/generated-sources/r" "$T/res-public"
mkdir -p "$U" "$T/classes" "$T/r-gen" "$T/generated-sources/r"

python3 src/build/resids.py public src/main/java/com/seltavik/cctv/R.java src/main/res "$T/res-public"
res_args=(-S src/main/res -S "$T/res-public")
packages=()
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$U/$name"
    [ -f "$U/$name/classes.jar" ] && unzip -q -o "$U/$name/classes.jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true
    for jar in "$U/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true
    done
    if [ -d "$U/$name/res" ] && [ -n "$(ls -A "$U/$name/res")" ]; then
        res_args+=(-S "$U/$name/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$U/$name/AndroidManifest.xml" | head -1)")
    fi
done

# aapt v1 不认识的写法：只改解压出来的副本
rm -rf "$U"/*/res/*-v31 "$U"/*/res/*-v33 "$U"/*/res/*-v34
find "$U" -path '*/res/*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
    -e 's#"@id/#"@+id/#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g'

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/r-gen" -F "$T/resources.ap_"

# 应用自己的 R 是手写的 src/main/java/com/seltavik/cctv/R.java，不用 aapt 生成的那份
rm -f "$T/r-gen/com/seltavik/cctv/R.java"
cp -r "$T/r-gen/." "$T/generated-sources/r/"
python3 src/build/resids.py swap "$T/resources.ap_" "$T/generated-sources/r"
