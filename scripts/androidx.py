#!/usr/bin/env python3
"""Run by pom.xml: Maven alone can't resolve AndroidX nor put an AAR on a class path.
Resolves the graph of ROOTS as Gradle does (the highest version asked for, by a dependency or a
dependencyManagement entry, wins), has Maven download it, unzips each jar and AAR classes.jar
into target/classes, and has aapt make target/app.apk and every package's R from all resources.
Usage: androidx.py LOCAL_REPOSITORY"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOTS = ['androidx.compose:compose-bom:2026.09.00', 'androidx.compose.material3:material3:1.4.0',
         'androidx.activity:activity-compose:1.13.0', 'androidx.compose.ui:ui-test-junit4:1.12.1',
         'androidx.test:monitor:1.8.0']
REPO, CLASSES, LIBS = sys.argv[1], 'target/classes', 'target/androidx'


def key(version):  # 1.0.0-alpha01 < 1.0.0 < 1.0.1
    return [(int(p),) if p.isdigit() else (-1, p) for p in re.split('[.-]', version)] + [(0,)]


def file(ga, version, ext):
    group, artifact = ga.split(':')
    return f"{REPO}/{group.replace('.', '/')}/{artifact}/{version}/{artifact}-{version}.{ext}"


def download(items):  # [(ga, version, type)], without their dependencies
    deps = ''.join(f'<dependency><groupId>{ga.replace(":", "</groupId><artifactId>")}</artifactId><version>{v}'
                   f'</version><type>{t}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                   '</exclusion></exclusions></dependency>' for ga, v, t in items if not os.path.exists(file(ga, v, t)))
    if deps:
        with open('target/download.xml', 'w') as f:
            f.write('<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId>'
                    f'<version>1</version><dependencies>{deps}</dependencies></project>')
        subprocess.run(['mvn', '-q', '-B', '-f', f.name, '-Dmaven.repo.local=' + REPO, 'dependency:resolve'], check=True)


def pom(ga, version):  # packaging, dependencies, managed versions
    root = ET.parse(file(ga, version, 'pom')).getroot()
    for e in root.iter():
        e.tag = e.tag.split('}')[-1]
    coords = lambda d: (d.findtext('groupId') + ':' + d.findtext('artifactId'), d.findtext('version', '').strip('[]'))
    deps = [coords(d) for d in root.findall('dependencies/dependency')
            if d.findtext('scope', 'compile') in ('compile', 'runtime') and d.findtext('optional') != 'true']
    return root.findtext('packaging', 'jar'), deps, map(coords, root.findall('dependencyManagement/dependencies/dependency'))


def raise_to(versions, ga, version):
    if key(version) > key(versions.get(ga, '0')):
        versions[ga] = version


os.makedirs('target/r', exist_ok=True)
chosen, managed, packaging = dict(r.rsplit(':', 1) for r in ROOTS), {}, {}
while True:
    for ga in chosen.keys() & managed.keys():
        raise_to(chosen, ga, managed[ga])
    todo = chosen.items() - packaging.keys()
    if not todo:
        break
    download([(ga, v, 'pom') for ga, v in todo])
    for ga, v in todo:
        packaging[ga, v], deps, mgmt = pom(ga, v)
        for dep in deps:
            raise_to(chosen, *dep)
        for dep in mgmt:
            raise_to(managed, *dep)

# A KMP root gives way to its -android or -jvm part; Kotlin's stdlib comes from kotlin-maven-plugin.
libs = [(ga, v, 'aar' if p == 'aar' else 'jar') for ga, v in sorted(chosen.items()) for p in [packaging[ga, v]]
        if p != 'pom' and not ga.startswith('org.jetbrains.kotlin:') and not {ga + '-android', ga + '-jvm'} & chosen.keys()]
download(libs)
for old in (LIBS, CLASSES + '/META-INF/services'):
    shutil.rmtree(old, ignore_errors=True)


def unzip(jar, name):  # skips what Java 17 can't load, keeps every .kotlin_module and service entry
    with zipfile.ZipFile(jar) as z:
        for entry in z.namelist():
            if entry.endswith('/') or entry.endswith('module-info.class') or entry.startswith('META-INF/versions/'):
                continue
            target = f'{CLASSES}/META-INF/{name}.kotlin_module' if entry.endswith('.kotlin_module') else f'{CLASSES}/{entry}'
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, 'ab' if entry.startswith('META-INF/services/') else 'wb') as f:
                f.write(z.read(entry))


packages, res = set(), []
for ga, v, t in libs:
    out = f'{LIBS}/{ga}'
    if t == 'jar':
        unzip(file(ga, v, t), ga)
        continue
    zipfile.ZipFile(file(ga, v, t)).extractall(out)
    for jar in glob.glob(out + '/classes.jar') + glob.glob(out + '/libs/*.jar'):
        unzip(jar, ga + jar[len(out):].replace('/', '.'))
    packages.add(re.search(r'package="([^"]+)"', open(out + '/AndroidManifest.xml').read())[1])
    if os.path.isdir(out + '/res'):
        res += ['-S', out + '/res']
    for xml in glob.glob(out + '/res/*/*.xml'):  # aapt 1 knows neither <id> in values nor android:lStar
        text = open(xml).read().replace('<id name=', '<item type="id" name=')
        open(xml, 'w').write(re.sub(r'\s*<attr[^>]*"android:lStar"[^>]*/>|\s*android:lStar="[^"]*"', '', text))

subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--extra-packages', ':'.join(sorted(packages)),
                '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res', *res, '-I',
                '/usr/share/android-framework-res/framework-res.apk', '-F', 'target/app.apk', '-J', 'target/r'], check=True)
subprocess.run(['javac', '-nowarn', '-d', CLASSES, *glob.glob('target/r/**/R.java', recursive=True)], check=True)
