/*
 * Runs DatabaseConfigUtil.main in a separate JVM against an emptied config file, then checks that
 * the rewritten file names the customer and walk tables and otherwise matches the committed copy,
 * restoring that copy afterwards.
 */
package com.qualafen.petcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualafen.petcheck.db.DatabaseConfigUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * J16: DatabaseConfigUtil.main, run as the README says (a plain Java program whose working
 * directory holds res/raw, where ORMLite looks), rewrites the config DatabaseHelper loads.
 */
public class DatabaseConfigTest {

    @Test
    public void mainRewritesTheOrmLiteConfigWithCustomerAndWalkTables() throws Exception {
        // Resolved against the test's working directory.
        Path config = new File("src/main/res/raw/ormlite_config.txt").toPath();
        byte[] committed = Files.readAllBytes(config);
        try {
            // Emptied first, so the checks below can only pass if main writes the file.
            Files.write(config, new byte[0]);
            // The same java binary and classpath as the test, with src/main as the working
            // directory so res/raw resolves.
            Process java = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), DatabaseConfigUtil.class.getName())
                    .directory(new File("src/main")).inheritIO().start();
            // waitFor returns false if the process is still running after 60 seconds.
            assertTrue(java.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, java.exitValue());

            List<String> written = Files.readAllLines(config);
            assertTrue(written.contains("dataClass=com.qualafen.petcheck.model.Customer"));
            assertTrue(written.contains("tableName=customers"));
            assertTrue(written.contains("dataClass=com.qualafen.petcheck.model.Walk"));
            assertTrue(written.contains("tableName=walks"));
            // The committed file is what the models give today: only the "generated on" line differs.
            assertEquals(withoutDate(new String(committed, "UTF-8").lines().toList()), withoutDate(written));
        } finally {
            // Puts the committed bytes back even when an assertion fails.
            Files.write(config, committed);
        }
    }

    private static List<String> withoutDate(List<String> lines) {
        // Drops the timestamp line, so two runs compare equal.
        return lines.stream().filter(line -> !line.startsWith("# generated on")).toList();
    }
}
