def log = new File(basedir, 'build.log').text
// two environments, each reporting the passing test
assert log.contains('Starting OSGI Test Container: equinox-container')
assert log.contains('Starting OSGI Test Container: felix-container')
assert log.count('Tests run: 1, Failures: 0, Errors: 0, Skipped: 0') == 2
// no environments: one default container, whose failing test fails the build
assert log.contains('Starting OSGI Test Container: default')
assert log.contains('Tests run: 1, Failures: 1, Errors: 0, Skipped: 0')
assert log.contains('Error during OSGI integration test')
assert new File(basedir, 'target/osgitest-reports/sample.FailingTest.xml').text.contains('failures="1"')
// an environment without a framework
assert log.contains('Framework name is missing from famework configuration with id nameless')
