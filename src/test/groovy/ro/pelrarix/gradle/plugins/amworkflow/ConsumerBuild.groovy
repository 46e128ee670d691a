package ro.pelrarix.gradle.plugins.amworkflow

/**
 * A consumer project as its users have it: a bare "central" repository, and clones of it whose
 * build.gradle applies the plug-in from this build's classes. Runs Debian's gradle in a clone.
 */
class ConsumerBuild {
    final File root = File.createTempDir('amworkflow', '')
    final File central = new File(root, 'central.git')

    /** Creates central with one commit holding build.gradle (with the given amworkflow block). */
    ConsumerBuild(String amworkflowBlock, Map<String, String> files = [:]) {
        git(root, 'init', '-q', '--bare', '-b', 'master', central.path)
        File seed = clone('seed')
        String classpath = System.getProperty('surefire.test.class.path', System.getProperty('java.class.path'))
                .split(File.pathSeparator)
                .findAll { !(it =~ /gradle|groovy|junit|hamcrest|test-classes/) }
                .collect { "'${it}'" }.join(', ')
        new File(seed, 'build.gradle').text = """buildscript { dependencies { classpath files(${classpath}) } }
apply plugin: 'ro.pelrarix.amworkflow'
amworkflow {
${amworkflowBlock}
}
"""
        new File(seed, '.gitignore').text = '.gradle/\nbuild/\n'
        files.each { name, text -> new File(seed, name).text = text }
        commitAll(seed, 'init')
        git(seed, 'push', '-q', 'origin', 'master')
    }

    File clone(String name) {
        File dir = new File(root, name)
        git(root, 'clone', '-q', central.path, dir.path)
        git(dir, 'config', 'user.name', name)
        git(dir, 'config', 'user.email', "${name}@localhost")
        dir
    }

    static void commitAll(File dir, String message) {
        git(dir, 'add', '-A')
        git(dir, 'commit', '-q', '-m', message)
    }

    /** Commits a new file on the checked-out branch and pushes it. */
    static void commitAndPush(File dir, String file) {
        new File(dir, file).text = file
        commitAll(dir, file)
        git(dir, 'push', '-q')
    }

    /** Branch names on central. */
    List<String> centralBranches() {
        git(central, 'branch', '--format=%(refname:short)').readLines()
    }

    List<String> centralTags() {
        git(central, 'tag').readLines()
    }

    /** The commit id that ref names on central. */
    String centralCommit(String ref) {
        git(central, 'rev-parse', ref)
    }

    static String git(File dir, String... args) {
        Result r = run(dir, ['git'] + args.toList())
        assert r.exitCode == 0: r.output
        r.output.trim()
    }

    /** Runs Debian's gradle in dir with the given arguments. */
    static Result gradle(File dir, String... args) {
        run(dir, ['gradle', '--offline', '-q'] + args.toList())
    }

    static Result run(File dir, List<String> command) {
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start()
        String output = p.inputStream.text
        new Result(exitCode: p.waitFor(), output: output)
    }

    static class Result {
        int exitCode
        String output

        Result ok() {
            assert exitCode == 0: output
            this
        }

        Result fails(String message) {
            assert exitCode != 0 && output.contains(message): output
            this
        }
    }
}
