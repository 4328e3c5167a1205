/*
 * Runs three standalone maintenance jobs, each opening its own connection or walking its own
 * folders, with no state shared between them. countSumsData copies order rows for a chosen set of
 * pharmacies from per-day order tables into a staging table. dealSumsDataToDrug reads a different
 * staging table and expands each row's productInfo JSON into one row per drug, with names and
 * specs looked up from a drug table. deleteFile clears files from dated folders on disk. main
 * starts no Spring context and runs only the file cleanup.
 */
package com.example.dealmorefile;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DealMoreFileApplication {

    /**
     * Only the file cleanup runs from here; the two database jobs are not called by main.
     */
    public static void main(String[] args) {
        deleteFile();
    }

    /**
     * Loads the whole drug table into two lookup maps first, then streams the source rows and
     * writes one insert per productInfo element, so a source row with no products adds nothing.
     */
    public static void dealSumsDataToDrug(){
        // URL and password come from the db.url and db.password system properties when set,
        // otherwise from these defaults; the user is fixed.
        String url = System.getProperty("db.url", "jdbc:mysql://localhost:3308/rpmanage?serverTimezone=GMT%2B8&useUnicode=true&characterEncoding=utf-8");
        String username = "root";
        String password = System.getProperty("db.password", "<DB_PASSWORD>");
        try {
            // A missing driver class is only printed; getConnection then throws, and the outer
            // catch prints that too.
            Class.forName("com.mysql.jdbc.Driver");
        }catch (ClassNotFoundException e){
            e.printStackTrace();
        }
        try (Connection connection = DriverManager.getConnection(url, username, password)) {
            System.out.println("Connected to the database!");
            String sql = "select  * from  temp_pharmacy_count_data_2024_03_01_to_05_31";
            String sqlInsert = "INSERT INTO temp_pharmacy_count_data_2024_03_01_to_05_31_drug (pharmcyName, pharmacyId, name, sex, age, phone, applydate, auditDate, dispenseDate, toYjtParam, isInsurance, medName, spac, amount) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // statement reads source rows, statement3 reads the drug table and statement2 is one
            // prepared insert reused for every drug row.
            try ( Statement statement = connection.createStatement();
                  PreparedStatement statement2 = connection.prepareStatement(sqlInsert);
                  Statement statement3 = connection.createStatement();){
                String sqlDrug = "select  * from  drug_common_yjt";
                ResultSet resultSetDrug = statement3.executeQuery(sqlDrug);
                Map<String,String> drugName = new HashMap<>();
                Map<String,String> drugSpac = new HashMap<>();
                while (resultSetDrug.next()) {
                    String yjtDrugId = resultSetDrug.getString("yjtDrugId");
                    if(yjtDrugId ==null || yjtDrugId.equals("null") || yjtDrugId.equals("") || yjtDrugId ==""){
                        continue;
                    }
                    System.out.println("-------->"+yjtDrugId);
                    // If yjtDrugId repeats, the later row overwrites the earlier one in both maps.
                    drugName.put(resultSetDrug.getString("yjtDrugId"),resultSetDrug.getString("medName"));
                    drugSpac.put(resultSetDrug.getString("yjtDrugId"),resultSetDrug.getString("spac"));
                }
                ResultSet resultSet = statement.executeQuery(sql);
                Integer dataSum =0;
                Integer drugSum =0;
                while (resultSet.next()) {
                    dataSum++;
                    System.out.println(">----开始处理第"+dataSum+"条数据---->");
                    String pharmcyName = resultSet.getString("pharmcyName");
                    // getLong and getInt return 0 for SQL NULL, so a missing pharmacyId or age is
                    // stored as 0 rather than null.
                    Long pharmacyId = resultSet.getLong("pharmacyId");
                    String name = resultSet.getString("name");
                    String sex = resultSet.getString("sex");
                    Integer age = resultSet.getInt("age");
                    String phone = resultSet.getString("phone");
                    Date applydate = resultSet.getDate("applydate");
                    Date auditDate = resultSet.getDate("auditDate");
                    Date dispenseDate = resultSet.getDate("dispenseDate");
                    String toYjtParam = resultSet.getString("toYjtParam");
                    String isInsurance = resultSet.getString("isInsurance");
                    // A null or malformed toYjtParam makes Hutool throw a runtime exception, which
                    // neither SQLException catch handles, so the method stops there.
                    JSONObject jsonObject = JSONUtil.parseObj(toYjtParam);
                    JSONArray productInfo = JSONUtil.parseArray(jsonObject.getStr("productInfo"));
                    Integer idx =0;
                    for (int i = 0; i < productInfo.size(); i++) {
                        // ypzdId is the key into both maps; an id that is not in drug_common_yjt
                        // gives null for both medName and spac.
                        String yitongFangId = productInfo.getJSONObject(i).getStr("ypzdId");
                        Integer number = productInfo.getJSONObject(i).getInt("qty");
                        String medName = drugName.get(yitongFangId);
                        String spac = drugSpac.get(yitongFangId);
                        // text columns keep the literal "null" for missing values
                        statement2.setString(1, String.valueOf(pharmcyName));
                        statement2.setLong(2, pharmacyId);
                        statement2.setString(3, String.valueOf(name));
                        statement2.setString(4, String.valueOf(sex));
                        statement2.setString(5, String.valueOf(age));
                        statement2.setString(6, String.valueOf(phone));
                        statement2.setString(7, String.valueOf(applydate));
                        statement2.setString(8, String.valueOf(auditDate));
                        statement2.setString(9, String.valueOf(dispenseDate));
                        // The JSON payload is not copied, so the drug rows hold the literal text
                        // instead of toYjtParam.
                        statement2.setString(10, "null");
                        statement2.setString(11, String.valueOf(isInsurance));
                        statement2.setString(12, String.valueOf(medName));
                        statement2.setString(13, String.valueOf(spac));
                        statement2.setObject(14, number);
                        // Each row is executed on its own with no batching, so rows inserted
                        // before a failure stay in the table.
                        statement2.execute();
                        idx++;
                        drugSum++;
                    }
                    // idx counts drugs for the current row and drugSum counts them over all rows;
                    // source rows with 2, 1 and 4 products end with dataSum 3 and drugSum 7.
                    System.out.println(">---处理"+dataSum+"条数据完成-,处理药品："+idx+"条--->");

                }
                System.out.println("---------------->处理完成，共处理"+dataSum+"条数据，共处理药品："+drugSum+"条");

            }catch (SQLException e) {
                e.printStackTrace();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Gathers the userIds of pharmacies whose names match any of six fragments, then for every day
     * table runs insert-select statements filtered to those ids, a batch at a time.
     */
    public static void countSumsData(){
        String url = System.getProperty("db.url", "jdbc:mysql://192.168.1.13:3306/rpmanage?serverTimezone=GMT%2B8&useUnicode=true&characterEncoding=utf-8");
        String username = "root";
        String password = System.getProperty("db.password", "<DB_PASSWORD>");
        try {
            Class.forName("com.mysql.jdbc.Driver");
        }catch (ClassNotFoundException e){
            e.printStackTrace();
        }
        try (Connection connection = DriverManager.getConnection(url, username, password)) {
            System.out.println("Connected to the database!");
            String sql = "select  userId from  user_pharmacy where  name like '%广济%' or  name like '%同正%' or  name like '%天颐%' or  name like '%济生%' or  name like '%百草堂%' or  name like '%顺泰%'";
            try ( Statement statement = connection.createStatement();
            ){
                ResultSet resultSet = statement.executeQuery(sql);
                List<Long> list = new ArrayList<>();
                while (resultSet.next()) {
                    Long id = resultSet.getLong("userId");
                    list.add(id);
                }
                System.out.println("-------->"+list.size());
                // yearStr feeds only the first pass; the second pass writes the year directly.
                String yearStr = "2023";

                // ids are sent in batches of up to 10 per insert
                List<Long> ids = new ArrayList<>();
                // This covers June to December 2023, each month up to its last day. Any
                // SQLException, such as a missing day table, lands in the catch below and ends the
                // whole run.
                for (int j = 1; j <=12 ; j++) {
                    if(j>=6) {
                        for (int i = 1; i <= YearMonth.of(Integer.parseInt(yearStr), j).lengthOfMonth(); i++) {
                            // Month and day are zero-padded into yyyyMMdd, so j=6, i=5 gives
                            // consult_order_yjt_20230605.
                            String table = "consult_order_yjt_" + yearStr + "" + (j < 10 ? "0" + j : j) + "" + (i < 10 ? "0" + i : i);
                            System.out.println("-------->开始处理" + table + "表");
                            for (int k = 0; k < list.size(); k++) {
                                // ids is flushed when it reaches 10 or at the last index; 23 ids
                                // flush at k=9, k=19 and k=22 with 10, 10 and 3 ids, so ids is
                                // empty again before the next table.
                                if (ids.size() < 10) {
                                    ids.add(list.get(k));
                                } else if (k == list.size() - 1) {
                                    ids.add(list.get(k));
                                }
                                if (ids.size() == 10 || k == list.size() - 1) {
                                    // List.toString gives "[1, 2, 3]", and stripping the brackets
                                    // leaves "1, 2, 3" for the IN list.
                                    String sql2 = ids.toString().replace("[", "").replace("]", "");
                                    // The insert has no column list, so the select's eleven
                                    // columns must match the temp table's column order.
                                    String sqlSelect = "insert into temp_pharmacy_count_data_2023 select  b.name as pharmcyName,pharmacyId,a.name,a.sex,a.age,a.phone,a.applydate,a.auditDate,a.dispenseDate,a.toYjtParam,a.isInsurance from " + table + " a left join user_pharmacy b on a.pharmacyId = b.userId where a.pharmacyId in (" + sql2 + ")";
                                    statement.execute(sqlSelect);
                                    ids.clear();
                                }
                            }
                            System.out.println("-------->" + table + "表处理完成");
                        }
                    }
                }

                // Clears the shared list before the 2024 pass, although each table already ends
                // with it empty when the id list is non-empty.
                ids.clear();
                for (int j = 1; j <= 12; j++) {
                    if(j<=5) {
                        // YearMonth accounts for the 2024 leap year, so February runs to day 29.
                        for (int i = 1; i <= YearMonth.of(2024, j).lengthOfMonth(); i++) {
                            String table = "consult_order_yjt_" + "2024" + "" + (j < 10 ? "0" + j : j) + "" + (i < 10 ? "0" + i : i);
                            System.out.println("-------->开始处理" + table + "表");
                            for (int k = 0; k < list.size(); k++) {
                                if (ids.size() < 10) {
                                    ids.add(list.get(k));
                                } else if (k == list.size() - 1) {
                                    ids.add(list.get(k));
                                }
                                if (ids.size() == 10 || k == list.size() - 1) {
                                    String sql2 = ids.toString().replace("[", "").replace("]", "");
                                    // The 2024 rows go into the same temp_pharmacy_count_data_2023
                                    // table as the 2023 rows.
                                    String sqlSelect = "insert into temp_pharmacy_count_data_2023 select  b.name as pharmcyName,pharmacyId,a.name,a.sex,a.age,a.phone,a.applydate,a.auditDate,a.dispenseDate,a.toYjtParam,a.isInsurance from " + table + " a left join user_pharmacy b on a.pharmacyId = b.userId where a.pharmacyId in (" + sql2 + ")";
                                    statement.execute(sqlSelect);
                                    ids.clear();
                                }
                            }
                            System.out.println("-------->" + table + "表处理完成");
                        }
                    }
                }
            }catch (SQLException e) {
                e.printStackTrace();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Walks every month with days 1 to 31 under the base folder and deletes the files in both
     * subfolders of each date folder, logging each result.
     */
    public static void deleteFile(){
        // 删除 2024 年各日期目录下 askCode 和 pharmacy_shenhe 文件夹中的文件（不递归）
        System.out.println("------------开始运行删除------------");
        String path= "/home/file/yjt";
        for (int i = 1; i <= 12; i++) {
            for (int j = 1; j <= 31; j++) {
                // Produces folder names such as /20240105; impossible dates like /20240230 have no
                // folder and only print the not-a-folder message.
                String datePath ="/2024"+(i<10?"0"+i:i)+""+(j<10?"0"+j:j);
                String newPath0 = path+datePath+"/askCode";
                System.out.println("------------处理文件夹: "+newPath0+"------------");

                File folder0 = new File(newPath0);
                if (folder0.isDirectory()) {
                    // listFiles returns null on an I/O error, and the null check skips the folder
                    // in that case.
                    File[] files = folder0.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.isFile()) {
                                // A failed delete is logged and the loop continues with the next
                                // file, so one locked file does not stop the run.
                                if (file.delete()) {
                                    System.out.println("文件 " + file.getName() + " 删除成功");
                                } else {
                                    System.out.println("文件 " + file.getName() + " 删除失败");
                                }
                            }
                        }
                    }
                } else {
                    System.out.println("给定的路径不是一个文件夹");
                }

                // Same handling as askCode, applied to the pharmacy_shenhe folder of the same
                // date.
                String newPath = path+datePath+"/pharmacy_shenhe";
                File folder = new File(newPath);
                if (folder.isDirectory()) {
                    File[] files = folder.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.isFile()) {
                                if (file.delete()) {
                                    System.out.println("文件 " + file.getName() + " 删除成功");
                                } else {
                                    System.out.println("文件 " + file.getName() + " 删除失败");
                                }
                            }
                        }
                    }
                } else {
                    System.out.println("给定的路径不是一个文件夹");
                }
            }
        }


    }

}
