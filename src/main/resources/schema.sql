-- The tables of the rpmanage database that DealMoreFileApplication reads and writes, with just the
-- columns it uses. Load it with the mariadb client, which understands DELIMITER:
--   mariadb rpmanage < src/main/resources/schema.sql
CREATE TABLE user_pharmacy (userId BIGINT, name VARCHAR(100)) DEFAULT CHARSET=utf8mb4;

CREATE TABLE drug_common_yjt (yjtDrugId VARCHAR(64), medName VARCHAR(200), spac VARCHAR(200)) DEFAULT CHARSET=utf8mb4;

-- countSumsData inserts without a column list, so the columns follow its SELECT list.
CREATE TABLE temp_pharmacy_count_data_2023 (pharmcyName VARCHAR(100), pharmacyId BIGINT, name VARCHAR(64),
    sex VARCHAR(8), age INT, phone VARCHAR(32), applydate DATE, auditDate DATE, dispenseDate DATE,
    toYjtParam TEXT, isInsurance VARCHAR(8)) DEFAULT CHARSET=utf8mb4;

CREATE TABLE temp_pharmacy_count_data_2024_03_01_to_05_31 LIKE temp_pharmacy_count_data_2023;

-- dealSumsDataToDrug writes the text "null" for missing values, so age and the dates are text here.
CREATE TABLE temp_pharmacy_count_data_2024_03_01_to_05_31_drug (pharmcyName VARCHAR(100), pharmacyId BIGINT,
    name VARCHAR(64), sex VARCHAR(8), age VARCHAR(16), phone VARCHAR(32), applydate VARCHAR(16),
    auditDate VARCHAR(16), dispenseDate VARCHAR(16), toYjtParam TEXT, isInsurance VARCHAR(8),
    medName VARCHAR(200), spac VARCHAR(200), amount INT) DEFAULT CHARSET=utf8mb4;

-- One consult_order_yjt_yyyyMMdd table for every day from 2023-06-01 to 2024-05-31.
DELIMITER //
BEGIN NOT ATOMIC
    FOR d IN 0..DATEDIFF('2024-05-31', '2023-06-01') DO
        EXECUTE IMMEDIATE CONCAT('CREATE TABLE consult_order_yjt_',
            DATE_FORMAT(DATE_ADD('2023-06-01', INTERVAL d DAY), '%Y%m%d'),
            ' (pharmacyId BIGINT, name VARCHAR(64), sex VARCHAR(8), age INT, phone VARCHAR(32),',
            ' applydate DATE, auditDate DATE, dispenseDate DATE, toYjtParam TEXT, isInsurance VARCHAR(8))',
            ' DEFAULT CHARSET=utf8mb4');
    END FOR;
END//
DELIMITER ;
