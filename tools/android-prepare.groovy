// Runs in the initialize phase (gmavenplus-plugin, bound: project, log).
// 1. For every resolved AAR: extract classes.jar (+ libs/*.jar) and put it on the class path as a
//    system-scoped dependency; extract res/ and the manifest's package name.
// 2. Run Debian's aapt once over the app's res + all AAR res: R.java for the app and for every AAR
//    package (same ids), and a resources APK for Robolectric.
// 3. Write com/android/tools/test_config.properties (what AGP writes) so Robolectric finds that APK.
// 4. Debian's aidl: Java for src/main/aidl. The app keeps its own R.java: aapt's copy of it is dropped.
import java.util.zip.ZipFile
import org.apache.maven.model.Dependency
import org.apache.maven.model.Exclusion

def pkgOf = { File m -> (m.text =~ /package="([^"]+)"/)[0][1] }
def target = new File(project.build.directory)
def aarDir = new File(target, 'aar')
def resDirs = [], packages = new LinkedHashSet()
def appManifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def appPackage = pkgOf(appManifest)

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarDir, "${a.groupId}/${a.artifactId}-${a.baseVersion}")
    def stamp = new File(dir, '.stamp')
    if (!stamp.exists() || stamp.lastModified() < a.file.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().each { e ->
                if (e.directory) return
                if (e.name == 'classes.jar' || e.name == 'AndroidManifest.xml' || e.name ==~ /libs\/.+\.jar/ || e.name.startsWith('res/')) {
                    def out = new File(dir, e.name); out.parentFile.mkdirs()
                    out.withOutputStream { os -> os << zip.getInputStream(e) }
                }
            }
        }
        // aapt (v1) does not know aapt2's <id name="x"/> shorthand
        if (new File(dir, 'res').isDirectory()) new File(dir, 'res').eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                def t = f.text, t2 = t.replaceAll(/<id\s+name=/, '<item type="id" name=')
                if (t2 != t) f.text = t2
            }
        }
        stamp.text = a.file.path
    }
    def jars = []
    if (new File(dir, 'classes.jar').exists()) jars << new File(dir, 'classes.jar')
    def libs = new File(dir, 'libs'); if (libs.isDirectory()) libs.eachFileMatch(~/.+\.jar/) { jars << it }
    jars.eachWithIndex { jar, i ->
        def d = new Dependency(groupId: a.groupId, artifactId: a.artifactId, version: a.version, type: 'jar',
                classifier: i == 0 ? 'classes' : "libs-${jar.name - '.jar'}", scope: 'system', systemPath: jar.absolutePath)
        d.addExclusion(new Exclusion(groupId: '*', artifactId: '*'))
        project.model.addDependency(d)
    }
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) {
        resDirs << res
        def m = new File(dir, 'AndroidManifest.xml')
        if (m.exists()) packages << pkgOf(m)
    }
}
project.setDependencyArtifacts(null)   // make Maven re-resolve with the added system dependencies

// aapt: R.java for app + library packages, resources APK for Robolectric
def gen = new File(target, 'generated-sources/aapt'); gen.deleteDir(); gen.mkdirs()
def apk = new File(target, 'resources.ap_')
packages.remove(appPackage)
def run = { List c ->
    def p = new ProcessBuilder(c.collect { it.toString() }).redirectErrorStream(true).start()
    def out = p.inputStream.text.readLines().findAll { !(it =~ /entry count inconsistent|is beyond type entryCount/) }.join('\n')
    if (p.waitFor() != 0) throw new IllegalStateException("${c[0..1]} failed:\n" + out)
    if (out.trim()) log.debug(out)
}
def fw = project.properties['android.framework.res']
// attributes newer than Debian's framework-res (API 29), e.g. android:lStar, as a tiny "android" package
// (included first, so its newer flags, e.g. foregroundServiceType="systemExempted", win)
def fwPatch = new File(target, 'framework-patch.apk')
run(['aapt', 'package', '-f', '-x', '-M', "${project.basedir}/tools/framework-patch/AndroidManifest.xml",
     '-S', "${project.basedir}/tools/framework-patch/res", '-F', fwPatch])
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-m', '-J', gen.path,
           '-M', appManifest.path, '-I', fwPatch.path, '-I', fw, '-F', apk.path]
new File(project.basedir, 'src/main/res').with { if (it.isDirectory()) cmd += ['-S', it.path] }
resDirs.each { cmd += ['-S', it.path] }
if (packages) cmd += ['--extra-packages', packages.join(':')]
log.info("aapt: ${resDirs.size()} AAR res dirs, ${packages.size()} extra R packages")
run(cmd)
new File(gen, appPackage.replace('.', '/') + '/R.java').delete()
project.addCompileSourceRoot(gen.path)

def aidlSrc = new File(project.basedir, 'src/main/aidl'), aidlGen = new File(target, 'generated-sources/aidl')
aidlGen.deleteDir(); aidlGen.mkdirs()
if (aidlSrc.isDirectory()) aidlSrc.eachFileRecurse { f ->
    if (f.name.endsWith('.aidl') && !f.path.startsWith("${aidlSrc}/android/"))
        run(['aidl', "-I${aidlSrc}", "-o${aidlGen}", f.path])
}
project.addCompileSourceRoot(aidlGen.path)

def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props['android_resource_apk'] = apk.absolutePath
props['android_merged_manifest'] = appManifest.absolutePath
props['android_custom_package'] = appPackage
cfg.withWriter { props.store(it, 'written by tools/android-prepare.groovy') }

['stubs/main': { project.addCompileSourceRoot(it) }, 'stubs/host': { project.addTestCompileSourceRoot(it) }].each { dir, add ->
    def d = new File(project.basedir, dir); if (d.isDirectory()) add(d.path)
}
