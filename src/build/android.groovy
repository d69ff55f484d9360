// Android build steps that Maven lacks, run at the initialize phase (gmavenplus):
// 1. each AAR dependency is unpacked and its artifact pointed at the AAR's classes.jar, so that
//    kotlinc, javac and Surefire can read it;
// 2. the app's resources, assets and manifest are packaged by aapt together with the libraries'
//    resources (each app resource keeps the id its committed R file gives, through public.xml), and
//    the libraries' R classes are generated from them;
// 3. Robolectric is told where the packaged app is (com/android/tools/test_config.properties).
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.language = 'java'

def libraryRes = []
def libraryPackages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        def zip = new java.util.zip.ZipFile(a.file)
        zip.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(e).bytes
        }
        zip.close()
    }
    def classes = new File(dir, 'classes.jar')
    a.file = classes
    a.artifactHandler = jarHandler
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) {
        // Debian's aapt is Android 10's aapt 1, which knows <item type="id"> but not aapt 2's <id>,
        // nor framework attributes newer than Android 10 (android:lStar).
        res.eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                def text = f.text
                def fixed = text.replaceAll(/<id name=/, '<item type="id" name=')
                                .replaceAll(/<attr name="android:lStar"\/>/, '')
                if (fixed != text) f.text = fixed
            }
        }
        libraryRes << res
        libraryPackages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appRes = new File(base, 'src/main/res')
def assets = new File(base, 'src/main/assets')
def apk = new File(target, 'resources.ap_')
def rDir = new File(target, 'generated-sources/r')
rDir.deleteDir()
rDir.mkdirs()
if (manifest.exists()) {
    def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
               '-M', manifest.path, '-I', project.properties['framework.res'],
               '-F', apk.path, '-m', '-J', rDir.path]
    if (appRes.isDirectory()) cmd += ['-S', appRes.path]
    libraryRes.each { cmd += ['-S', it.path] }
    if (assets.isDirectory()) cmd += ['-A', assets.path]
    if (libraryPackages) cmd += ['--extra-packages', libraryPackages.unique().join(':')]
    def proc = cmd.execute()
    def out = new StringBuilder(), err = new StringBuilder()
    proc.waitForProcessOutput(out, err)
    if (proc.exitValue() != 0) throw new RuntimeException("aapt failed:\n$out\n$err")
    // The app's R classes (and androidx.viewpager's) are committed with their ids; aapt's copies go.
    new File(rDir, 'com/pelraria').deleteDir()
    new File(rDir, 'androidx/viewpager').deleteDir()
}

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${manifest.path}
android_merged_assets=${assets.path}
android_resource_apk=${apk.path}
android_custom_package=com.pelraria.hybriddash
"""
