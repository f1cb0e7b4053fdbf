import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

def zip = new ZipFile(new File(basedir, 'target/dependencysite.zip'))
def site = zip.getInputStream(zip.getEntry('site.xml')).text
assert site.contains('url="features/sample.site.feature_1.0.0.jar"')
assert site.contains('path="plugins/sample.site_1.0.0.jar"')
assert site.contains('path="plugins/org.osgi.service.log_1.3.0.')
assert !site.contains('junit')

def features = new ZipInputStream(zip.getInputStream(zip.getEntry('features/sample.site.feature_1.0.0.jar')))
assert features.nextEntry.name == 'feature.xml'
def feature = features.text
assert feature.contains('<plugin id="org.osgi.service.log" version="1.3.0.')
assert feature.contains('<plugin id="sample.site" version="1.0.0"/>')
assert !feature.contains('junit')
