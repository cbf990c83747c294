#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, generate-sources): the Android part of the build.

1. Unpacks each AAR that maven-dependency-plugin copied to target/aar, putting its classes on the
   class path (target/classes; androidx.test ones on target/test-classes).
2. Copies each AAR's res/ in a form Debian's aapt (v1) accepts.
3. Links src/main/res with them against framework-res.apk into target/app.ap_, pinning the ids of
   the committed R.java files (com.example.shakeflashlight, androidx.fragment) with a public.xml.
4. Writes an R class for each other AAR package, with that AAR's names and the linked values.
5. Writes com/android/tools/test_config.properties so Robolectric finds the linked resources.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
AAR_DIR = os.path.join(TARGET, "aar")
WORK = os.path.join(TARGET, "android")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")
APP_PACKAGE = "com.example.shakeflashlight"
COMMITTED_R = {
    APP_PACKAGE: "src/main/java/com/example/shakeflashlight/R.java",
    "androidx.fragment": "src/main/java/androidx/fragment/R.java",
}
# Framework resources newer than framework-res.apk (API 29) live in these folders.
TOO_NEW = re.compile(r"-v(3[0-9]|[4-9][0-9])\b")


def run(cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("command failed: " + " ".join(cmd[:3]))
    return result


def unpack_aars():
    """Returns [(package, res dir or None, R.txt path or None)] for every AAR."""
    libs = []
    for name in sorted(os.listdir(AAR_DIR)):
        if not name.endswith(".aar"):
            continue
        out = os.path.join(WORK, "aar", name[:-4])
        aar = os.path.join(AAR_DIR, name)
        stamp = os.path.join(out, ".unpacked")
        if not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(aar):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            classes = os.path.join(TARGET, "test-classes" if name.startswith("androidx.test") else "classes")
            jars = [os.path.join(out, "classes.jar")]
            libs_dir = os.path.join(out, "libs")
            if os.path.isdir(libs_dir):
                jars += [os.path.join(libs_dir, j) for j in os.listdir(libs_dir) if j.endswith(".jar")]
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for member in z.namelist():
                            if member.endswith(".class") and not member.startswith("META-INF/"):
                                z.extract(member, classes)
            rewrite_res(os.path.join(out, "res"), os.path.join(out, "res-aapt1"))
            open(stamp, "w").close()
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        res = os.path.join(out, "res-aapt1")
        rtxt = os.path.join(out, "R.txt")
        libs.append((package, res if os.path.isdir(res) and os.listdir(res) else None,
                     rtxt if os.path.exists(rtxt) else None))
    return libs


def rewrite_res(src, dst):
    """Copies an AAR's res/ with the newer syntax rewritten to what aapt v1 reads."""
    if not os.path.isdir(src):
        return
    macros = {}
    for folder in os.listdir(src):
        if folder.startswith("values") and not TOO_NEW.search(folder):
            for f in os.listdir(os.path.join(src, folder)):
                text = open(os.path.join(src, folder, f), encoding="utf-8").read()
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                    macros[m.group(1)] = m.group(2).strip()
    for folder in os.listdir(src):
        if TOO_NEW.search(folder):
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, f)
            if not f.endswith(".xml"):
                shutil.copy(path, os.path.join(dst, folder, f))
                continue
            text = open(path, encoding="utf-8").read()
            text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
            text = re.sub(r"<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
            text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
            text = re.sub(r'<attr ([^>]*)name="(android:[^"]+)"([^>]*)>',
                          lambda m: re.sub(r'\s*format="[^"]*"', "", m.group(0)), text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                          r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            if folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            open(os.path.join(dst, folder, f), "w", encoding="utf-8").write(text)


def lstar_apk():
    """android:lStar (API 31) is missing from framework-res.apk: a one-attribute apk supplies it."""
    out = os.path.join(WORK, "lstar")
    apk = os.path.join(out, "lstar.apk")
    if os.path.exists(apk):
        return apk
    os.makedirs(os.path.join(out, "res/values"), exist_ok=True)
    open(os.path.join(out, "AndroidManifest.xml"), "w").write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    open(os.path.join(out, "res/values/attrs.xml"), "w").write(
        '<resources><attr name="lStar" format="float"/>'
        '<public type="attr" name="lStar" id="0x01010647"/></resources>\n')
    run(["aapt", "package", "-f", "-x", "-M", os.path.join(out, "AndroidManifest.xml"),
         "-S", os.path.join(out, "res"), "-I", FRAMEWORK, "-F", apk])
    return apk


def read_rtxt(path):
    """R.txt lines as {(type, name): (java type, value)}."""
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.strip().split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def committed_ids(path):
    """(type, name) -> id of the int fields of a committed R.java."""
    ids, kind = {}, None
    for line in open(os.path.join(BASE, path), encoding="utf-8"):
        m = re.search(r"static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.search(r"public static int (\w+) = (\d+);", line)
        if m and kind != "styleable":
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def aapt_manifest():
    """The manifest without foregroundServiceType, whose camera / microphone flags (API 30) the
    API-29 framework-res.apk lacks; Robolectric reads the original."""
    path = os.path.join(WORK, "AndroidManifest.xml")
    text = open(MANIFEST, encoding="utf-8").read()
    open(path, "w", encoding="utf-8").write(re.sub(r'\s*android:foregroundServiceType="[^"]*"', "", text))
    return path


def link(lib_res, extra_res, out_dir):
    os.makedirs(out_dir, exist_ok=True)
    java_dir = os.path.join(out_dir, "java")
    os.makedirs(java_dir, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", aapt_manifest(), "-I", FRAMEWORK, "-I", lstar_apk(),
           "-S", os.path.join(BASE, "src/main/res")]
    for res in extra_res + lib_res:
        cmd += ["-S", res]
    assets = os.path.join(BASE, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-J", java_dir, "--output-text-symbols", out_dir, "-F", os.path.join(out_dir, "app.ap_")]
    run(cmd)
    return read_rtxt(os.path.join(out_dir, "R.txt"))


def write_r_class(package, names, symbols, out_root):
    body = {}
    for (kind, name) in names:
        if (kind, name) in symbols:
            body.setdefault(kind, []).append((name, symbols[(kind, name)]))
    lines = ["package %s;" % package, "", "public final class R {"]
    for kind in sorted(body):
        lines.append("    public static final class %s {" % kind)
        for name, (jtype, value) in sorted(body[kind]):
            if jtype == "int[]":
                lines.append("        public static int[] %s = %s;" % (name, value))
            else:
                lines.append("        public static int %s = %s;" % (name, value))
        lines.append("    }")
    lines.append("}")
    path = os.path.join(out_root, package.replace(".", "/"), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w", encoding="utf-8").write("\n".join(lines) + "\n")


def main():
    libs = unpack_aars()
    # material and appcompat first, as their styles are the base of the others'.
    libs.sort(key=lambda lib: (not lib[0].startswith("com.google.android.material"),
                               not lib[0].startswith("androidx.appcompat"), lib[0]))
    lib_res = [res for _, res, _ in libs if res]

    # Pass 1 finds which committed names exist in the merged resources; pass 2 pins them.
    first = link(lib_res, [], os.path.join(WORK, "pass1"))
    pinned = {}
    for path in COMMITTED_R.values():
        for key, value in committed_ids(path).items():
            # aapt v1 needs attr as type 1: fragment's attr, anim and animator (0x7f03, 0x7f01, 0x7f02)
            # can't keep their committed ids, and no code of the app's reaches them.
            if key in first and key[0] not in ("attr", "anim", "animator"):
                pinned[key] = value
    pin_dir = os.path.join(WORK, "pinned-res", "values")
    os.makedirs(pin_dir, exist_ok=True)
    # R names a style "A_B" where its resource is named "A.B".
    styles = {}
    for res in [os.path.join(BASE, "src/main/res")] + lib_res:
        for folder in os.listdir(res):
            if folder.startswith("values"):
                for f in os.listdir(os.path.join(res, folder)):
                    text = open(os.path.join(res, folder, f), encoding="utf-8").read()
                    for name in re.findall(r'<style\s+name="([^"]+)"', text):
                        styles[name.replace(".", "_")] = name
    entries = ['    <public type="%s" name="%s" id="0x%08x"/>' % (k, styles.get(n, n) if k == "style" else n, v)
               for (k, n), v in sorted(pinned.items())]
    entries += ['    <item type="id" name="%s"/>' % n for (k, n) in sorted(pinned) if k == "id"]
    open(os.path.join(pin_dir, "public.xml"), "w").write("<resources>\n%s\n</resources>\n" % "\n".join(entries))
    symbols = link(lib_res, [os.path.dirname(pin_dir)], TARGET)
    wrong = [k for k, v in pinned.items() if int(symbols[k][1], 16) != v]
    if wrong:
        sys.exit("ids not pinned: %s" % wrong[:10])

    out_root = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(out_root, ignore_errors=True)
    by_package = {}
    for package, _, rtxt in libs:
        if rtxt and package not in COMMITTED_R:
            by_package.setdefault(package, set()).update(read_rtxt(rtxt).keys())
    for package, names in by_package.items():
        write_r_class(package, names, symbols, out_root)

    props = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(props, exist_ok=True)
    open(os.path.join(props, "test_config.properties"), "w").write(
        "android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
        % (os.path.join(TARGET, "app.ap_"), MANIFEST, APP_PACKAGE))


if __name__ == "__main__":
    main()
