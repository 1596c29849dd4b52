/*
 * Each test calls setUpSheetAndSource first, which points dir at the temporary folder and writes a
 * stylesheet and a source there; write, read and run all resolve against dir, so they fail before
 * it is set. The run method launches the program in that folder, waits for it and keeps its
 * combined output in stderr. Each test then checks the exit status, that output, and the files the
 * program left under dir.
 */
package com.welromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as its users do, in a child JVM inside a new working directory, since it
 * resolves its files against the working directory and calls System.exit.
 */
public class StatsTransformTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The root template applies templates to every item, and the item with kind='a' matches the
     * more specific rule. So the three-item source yields <out><a/><b/><b/></out>, the same result
     * as the one the tests look for.
     */
    private static final String SHEET =
        "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:template match='/'><out><xsl:apply-templates select='//item'/></out></xsl:template>"
        + "<xsl:template match=\"item[@kind='a']\"><a/></xsl:template>"
        + "<xsl:template match='item'><b/></xsl:template>"
        + "</xsl:stylesheet>";

    /**
     * This is null until setUpSheetAndSource runs, so the helpers below need that call first.
     */
    private File dir;
    /**
     * This holds everything the last child process printed, and the assertions use it as their
     * failure message.
     */
    private String stderr;

    private void write(String name, String content) throws IOException {
        File f = new File(dir, name);
        // Creates missing parent directories, so names such as runs/a/config.xml can be written in
        // one call.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The child uses the same java binary and class path as the test JVM, so it finds
     * StatsTransform and Saxon; the method returns the child's exit status.
     */
    private int run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "com.welromex.StatsTransform"));
        command.addAll(Arrays.asList(args));
        File err = new File(dir, "stderr.txt");
        // Standard output is merged into the error stream and both go to a file, so the child
        // cannot block on an unread pipe while waitFor waits.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
            .redirectOutput(err).start();
        int status = p.waitFor();
        stderr = read("stderr.txt");
        return status;
    }

    private void setUpSheetAndSource() throws IOException {
        dir = folder.getRoot();
        write("sheet.xsl", SHEET);
        write("source.xml", "<items><item kind='a'/><item/><item/></items>");
    }

    /**
     * caseDir is joined directly to the file name, so it must end with a slash; the label shows in
     * the summary which case read which config.
     */
    private void config(String caseDir, String label) throws IOException {
        write(caseDir + "config.xml", "<configuration xmlns='http://saxon.sf.net/ns/configuration'"
            + " edition='HE' label='" + label + "'/>");
    }

    @Test
    public void defaultRunTracesTheCaseAndSummarizesIt() throws Exception {
        setUpSheetAndSource();
        int status = run("-xsl:sheet.xsl", "-s:source.xml");
        assertEquals(stderr, 0, status);

        assertTrue(read("statsTransform/explain.xml").contains("templateRule"));
        assertTrue(read("statsTransform/out.xml").contains("<out><a/><b/><b/></out>"));
        String stats = read("statsTransform/stats.xml");
        assertTrue(stats, stats.matches("(?s).*<mode name=\"xsl:unnamed\" count=\"3\">.*"));
        assertTrue(stats, stats.matches("(?s).*<rule count=\"2\".*"));
        // One search for the document node and one for each of the three items.
        String summary = read("stats.default.out.xml");
        assertTrue(summary, summary.matches(
            "(?s).*<case dir=\"statsTransform/\"><statsRTL s=\"[^\"]*source.xml\" xsl=\"[^\"]*sheet.xsl\""
            + " total.time=\"\\d+\"><mode name=\"xsl:unnamed\" rules=\"3\" searches=\"4\" time=\"\\d+\"/>.*"));
    }

    @Test
    public void statsFileRunsEveryCaseWithItsOptionsAndConfig() throws Exception {
        setUpSheetAndSource();
        write("other.xsl", "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/'><other/></xsl:template></xsl:stylesheet>");
        // The root's attributes act as options for every case, but -xsl given on the command line
        // wins, so each case runs sheet.xsl and not other.xsl. The cases are listed b before a,
        // and the summary keeps that order.
        write("runs.xml", "<!-- two cases --><stats xsl='other.xsl' s='source.xml' o='result.xml'>"
            + "<group><case dir='runs/b/'/></group><group><case dir='runs/a/'/></group></stats>");
        config("runs/a/", "first");
        config("runs/b/", "second");
        int status = run("-stats:runs.xml", "-xsl:sheet.xsl");
        assertEquals(stderr, 0, status);

        for (String c : new String[] {"runs/a/", "runs/b/"}) {
            assertTrue(read(c + "result.xml").contains("<out><a/><b/><b/></out>"));
            assertTrue(read(c + "explain.xml").contains("templateRule"));
            assertTrue(read(c + "stats.xml").contains("count=\"3\""));
            // The o attribute names result.xml, so the default out.xml must not appear.
            assertFalse(new File(dir, c + "out.xml").exists());
        }
        String summary = read("runs.out.xml");
        assertTrue(summary, summary.matches("(?s).*<case dir=\"runs/b/\"><statsRTL [^>]*label=\"second\">"
            + "<mode [^>]*rules=\"3\" searches=\"4\".*<case dir=\"runs/a/\"><statsRTL [^>]*label=\"first\">.*"));
    }

    @Test
    public void caseWithoutDirRunsNoCase() throws Exception {
        setUpSheetAndSource();
        write("runs.xml", "<stats xsl='sheet.xsl' s='source.xml'><group><case/></group></stats>");
        // The exit status is not checked here; only the message and the missing summary are.
        run("-stats:runs.xml");

        assertTrue(stderr, stderr.contains("no @dir on <case> element"));
        assertFalse(new File(dir, "runs.out.xml").exists());
    }

    @Test
    public void refusesUnknownStatsOptionAndMissingStylesheet() throws Exception {
        setUpSheetAndSource();
        config("runs/a/", "a");
        // The unknown attribute becomes an unknown -bogus option, which stops the run before the
        // case writes its output.
        write("runs.xml", "<stats bogus='1' xsl='sheet.xsl' s='source.xml'><group><case dir='runs/a/'/></group></stats>");
        run("-stats:runs.xml");
        assertTrue(stderr, stderr.contains("Command line option -bogus is not recognized"));
        assertFalse(new File(dir, "runs/a/out.xml").exists());

        // A missing stylesheet must end the program with exit status 2.
        assertEquals(2, run("-xsl:missing.xsl", "-s:source.xml"));
        assertTrue(stderr, stderr.contains("Stylesheet file missing.xsl does not exist"));
    }
}
