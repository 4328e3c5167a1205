/*
 * Exercises three entry points of DealMoreFileApplication against real resources: main against
 * date folders built under a fixed root, and two database routines against tables filled through
 * JDBC. Each test builds its input, runs one routine, then compares what remains on disk or which
 * rows were written with fixed expected values. make records each file and directory it creates so
 * that removeWhatTheTestMade can delete them after each test. update and rows open a fresh
 * connection for every statement.
 */
package com.example.dealmorefile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// The database tests need the server that .ci/run starts, named by the db.url and db.password properties.
class DealMoreFileApplicationTests {

    private static final String ROOT = "/home/file/yjt";

    private final List<File> made = new ArrayList<>();

    @Test
    void startDeletesThePlainFilesOfThe2024DateFolders() throws IOException {
        // Plain files directly inside the askCode and pharmacy_shenhe folders of the first and
        // last 2024 dates are expected to be removed.
        File[] deleted = {make(ROOT + "/20240301/askCode/a.png"), make(ROOT + "/20240301/pharmacy_shenhe/b.png"),
                make(ROOT + "/20241231/askCode/c.png"), make(ROOT + "/20241231/pharmacy_shenhe/d.png")};
        // The test also checks that a file one folder deeper and a file under a 2023 date are left
        // in place.
        File inSubfolder = make(ROOT + "/20240301/askCode/keep/e.png");
        File of2023 = make(ROOT + "/20230301/askCode/f.png");

        DealMoreFileApplication.main(new String[0]);

        for (File file : deleted) {
            assertFalse(file.exists(), file.getPath());
        }
        assertTrue(inSubfolder.exists());
        assertTrue(of2023.exists());
    }

    @Test
    void dealSumsDataToDrugWritesOneRowPerDrug() throws SQLException {
        // Emptying all three tables first keeps rows from earlier runs out of the compared output.
        update("DELETE FROM drug_common_yjt");
        update("DELETE FROM temp_pharmacy_count_data_2024_03_01_to_05_31");
        update("DELETE FROM temp_pharmacy_count_data_2024_03_01_to_05_31_drug");
        String drug = "INSERT INTO drug_common_yjt (yjtDrugId, medName, spac) VALUES (?, ?, ?)";
        // D1 is listed twice, and the expected row carries the second entry's name and spec.
        update(drug, "D1", "阿莫西林", "0.25g*24");
        update(drug, "D1", "阿莫西林胶囊", "0.5g*12");
        update(drug, "D2", "布洛芬", "0.2g*10");
        // These ids are empty and the literal text null, and the expected output shows the
        // prescription's null id does not pick up the 空值编号 entry.
        update(drug, "", "空编号", "-");
        update(drug, "null", "空值编号", "-");
        String prescription = "INSERT INTO temp_pharmacy_count_data_2024_03_01_to_05_31"
                + " (pharmcyName, pharmacyId, name, age, applydate, toYjtParam) VALUES (?, ?, ?, ?, ?, ?)";
        update(prescription, "广济药房", 7L, "张三", 35, "2024-03-05",
                "{\"productInfo\":[{\"ypzdId\":\"D1\",\"qty\":2},{\"ypzdId\":\"D2\",\"qty\":1}]}");
        // The second prescription has a null id, age and date, and its productInfo is a JSON
        // string rather than an array.
        update(prescription, "同正药房", null, "李四", null, null,
                "{\"productInfo\":\"[{\\\"ypzdId\\\":\\\"null\\\"}]\"}");

        DealMoreFileApplication.dealSumsDataToDrug();

        // Each row is its columns joined by |, with SQL NULL read as NULL and the text null kept
        // as null. The second pharmacy's missing id and age come back as 0, and its amount stays
        // SQL NULL. Ordering by pharmacyId DESC, amount DESC puts 7 before 0 and qty 2 before qty
        // 1.
        assertEquals(List.of(
                        "广济药房|7|张三|35|2024-03-05|null|阿莫西林胶囊|0.5g*12|2",
                        "广济药房|7|张三|35|2024-03-05|null|布洛芬|0.2g*10|1",
                        "同正药房|0|李四|0|null|null|null|null|NULL"),
                rows("SELECT pharmcyName, pharmacyId, name, age, applydate, toYjtParam, medName, spac, amount"
                        + " FROM temp_pharmacy_count_data_2024_03_01_to_05_31_drug ORDER BY pharmacyId DESC, amount DESC"));
    }

    @Test
    void countSumsDataCopiesTheNamedPharmaciesOrdersOfBothYears() throws SQLException {
        update("DELETE FROM user_pharmacy");
        update("DELETE FROM temp_pharmacy_count_data_2023");
        update("DELETE FROM consult_order_yjt_20230615");
        update("DELETE FROM consult_order_yjt_20240531");
        String[] names = {"广济", "同正", "天颐", "济生", "百草堂", "顺泰"};
        String order = "INSERT INTO consult_order_yjt_20230615 (pharmacyId, name, applydate) VALUES (?, ?, ?)";
        List<String> expected = new ArrayList<>();
        // Eleven matching pharmacies need two inserts of at most ten ids each.
        for (long id = 101; id <= 111; id++) {
            // The name prefix cycles through names by id % 6: 101 % 6 = 5 gives 顺泰大药房101, and 105
            // % 6 = 3 gives 济生大药房105.
            String pharmacy = names[(int) id % 6] + "大药房" + id;
            update("INSERT INTO user_pharmacy (userId, name) VALUES (?, ?)", id, pharmacy);
            update(order, id, "患者" + id, "2023-06-15");
            expected.add(pharmacy + "|" + id + "|患者" + id + "|2023-06-15");
        }
        // Pharmacy 200, whose name lacks 大药房, has orders in both years but no expected row.
        update("INSERT INTO user_pharmacy (userId, name) VALUES (?, ?)", 200L, "仁和药房");
        update(order, 200L, "患者200", "2023-06-15");
        // The same insert is pointed at the 2024 order table.
        order = order.replace("20230615", "20240531");
        update(order, 105L, "患者105", "2024-05-31");
        update(order, 200L, "患者200", "2024-05-31");
        expected.add(names[105 % 6] + "大药房105|105|患者105|2024-05-31");

        DealMoreFileApplication.countSumsData();

        // Ordering by applydate, then pharmacyId, lists the 2023 rows for 101 to 111 and then the
        // 2024 row for 105, matching the order in which expected was built.
        assertEquals(expected, rows("SELECT pharmcyName, pharmacyId, name, applydate"
                + " FROM temp_pharmacy_count_data_2023 ORDER BY applydate, pharmacyId"));
    }

    @AfterEach
    void removeWhatTheTestMade() {
        // Reversing deletes children before their parents, since File.delete fails on a directory
        // that is not empty; files that main already removed just return false.
        Collections.reverse(made);
        made.forEach(File::delete);
    }

    private File make(String path) throws IOException {
        File file = new File(path);
        List<File> missing = new ArrayList<>();
        // Walks up from the parent to the first existing folder, prepending, so missing holds the
        // outermost folder first; folders that already existed are never recorded and so never
        // deleted.
        for (File parent = file.getParentFile(); !parent.exists(); parent = parent.getParentFile()) {
            missing.add(0, parent);
        }
        // mkdirs returns false when nothing needed creating, so this fails only when a missing
        // folder could not be made.
        assertTrue(file.getParentFile().mkdirs() || missing.isEmpty());
        made.addAll(missing);
        // This fails if the file already exists, for example one left by an interrupted run.
        assertTrue(file.createNewFile());
        made.add(file);
        return file;
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url"), "root", System.getProperty("db.password"));
    }

    private static void update(String sql, Object... values) throws SQLException {
        // A new connection is opened per statement; in JDBC's default auto-commit mode each change
        // is committed before the routine under test reads it.
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are 1-based, so values[0] binds to the first placeholder.
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    private static List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = connect(); ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
            // The column count comes from the result metadata, so this method serves queries of
            // any width.
            int columns = resultSet.getMetaData().getColumnCount();
            while (resultSet.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= columns; i++) {
                    row.add(Objects.toString(resultSet.getString(i), "NULL"));
                }
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }
}
