#!/usr/bin/env python3
"""Build step (Maven's generate-sources): puts the AndroidX AARs to work without an Android SDK.

Unpacks each AAR's classes.jar and libs/*.jar into target/classes (test AARs into target/test-classes),
merges the AARs' res/ into one directory that Debian's aapt accepts, runs aapt to build the resource apk
and the libraries' R classes, and writes the test_config.properties through which Robolectric finds them.
Usage: aars.py <project dir> <target dir>
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

base, target = sys.argv[1], sys.argv[2]
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID = 'http://schemas.android.com/apk/res/android'
for prefix, uri in [('android', ANDROID), ('tools', 'http://schemas.android.com/tools'),
                    ('xliff', 'urn:oasis:names:tc:xliff:document:1.2')]:
    ET.register_namespace(prefix, uri)

main_aars = sorted(glob.glob(os.path.join(target, 'aar/main/*.aar')))
main_names = {os.path.basename(a) for a in main_aars}
test_aars = [a for a in sorted(glob.glob(os.path.join(target, 'aar/test/*.aar')))
             if os.path.basename(a) not in main_names]


def unpack_classes(aars, out):
    """Every class of the AARs' jars goes into out; service files are merged."""
    stamp = os.path.join(out, '.aars-unpacked')
    if os.path.exists(stamp):
        return
    services = {}
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            jars = [n for n in z.namelist() if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]
            for name in jars:
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    for entry in jar.namelist():
                        if entry.endswith('/') or entry == 'META-INF/MANIFEST.MF' or re.search(r'META-INF/.*\.(SF|RSA|DSA)$', entry):
                            continue
                        if entry.startswith('META-INF/services/'):
                            services.setdefault(entry, []).append(jar.read(entry).decode())
                            continue
                        path = os.path.join(out, entry)
                        os.makedirs(os.path.dirname(path), exist_ok=True)
                        with open(path, 'wb') as f:
                            f.write(jar.read(entry))
    for entry, parts in services.items():
        path = os.path.join(out, entry)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'w') as f:
            f.write('\n'.join(p.strip() for p in parts) + '\n')
    open(stamp, 'w').close()


def strip_lstar(text):
    # Debian's framework-res predates android:lStar.
    return re.sub(r'\s*android:lStar="[^"]*"', '', text)


def merge_res(aars, out):
    """One res directory for aapt: first definition wins, one values file per qualifier."""
    shutil.rmtree(out, ignore_errors=True)
    values = {}      # qualifier dir -> (keys seen, elements)
    attrs = set()    # attrs already defined with a format
    packages = []
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            if 'R.txt' in names and z.read('R.txt').strip():
                manifest = z.read('AndroidManifest.xml').decode()
                packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            for name in names:
                if not name.startswith('res/') or name.endswith('/'):
                    continue
                folder = name.split('/')[1]
                if folder == 'values' or folder.startswith('values-'):
                    seen, elements = values.setdefault(folder, (set(), []))
                    for el in ET.fromstring(z.read(name)):
                        if not isinstance(el.tag, str):
                            continue
                        if el.tag == 'id':
                            el.tag = 'item'
                            el.set('type', 'id')
                        kind = el.get('type') if el.tag == 'item' else el.tag
                        key = (kind, el.get('name'))
                        if key in seen:
                            continue
                        seen.add(key)
                        if el.tag == 'attr':
                            define_attr(el, attrs)
                        for child in list(el):
                            if child.get('name') == 'android:lStar':
                                el.remove(child)
                            elif el.tag == 'declare-styleable' and child.tag == 'attr':
                                define_attr(child, attrs)
                        elements.append(el)
                else:
                    path = os.path.join(out, name[4:])
                    if os.path.exists(path):
                        continue
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    data = z.read(name)
                    if name.endswith('.xml'):
                        data = strip_lstar(data.decode()).encode()
                    with open(path, 'wb') as f:
                        f.write(data)
    for folder, (_, elements) in values.items():
        root = ET.Element('resources')
        root.extend(elements)
        os.makedirs(os.path.join(out, folder), exist_ok=True)
        ET.ElementTree(root).write(os.path.join(out, folder, 'values.xml'), encoding='utf-8', xml_declaration=True)
    return packages


def define_attr(el, attrs):
    """An attr may carry its format (or its enum and flag values) only the first time it is defined."""
    name = el.get('name')
    if name.startswith('android:'):
        return
    if el.get('format') is not None or len(el):
        if name in attrs:
            el.attrib.pop('format', None)
            for child in list(el):
                el.remove(child)
        else:
            attrs.add(name)


unpack_classes(main_aars, os.path.join(target, 'classes'))
unpack_classes(test_aars, os.path.join(target, 'test-classes'))

merged = os.path.join(target, 'aar/res')
packages = merge_res(main_aars, merged)
gen = os.path.join(target, 'generated-sources/aapt')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(target, 'resources.ap_')
manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                '-M', manifest, '-S', os.path.join(base, 'src/main/res'), '-S', merged,
                '-I', FRAMEWORK, '-F', apk, '-J', gen, '--extra-packages', ':'.join(packages)], check=True)
# The app's own R stays the checked-in one; res/values/public.xml pins its ids.
os.remove(os.path.join(gen, 'app/valbevo/R.java'))

config = os.path.join(target, 'test-classes/com/android/tools/test_config.properties')
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.valbevo\n' % (manifest, apk))
