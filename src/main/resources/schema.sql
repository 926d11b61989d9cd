CREATE TABLE IF NOT EXISTS study (study_uid VARCHAR(64) PRIMARY KEY, patient_name VARCHAR(64), patient_id VARCHAR(64), num_objects INT, study_size BIGINT);
CREATE TABLE IF NOT EXISTS object (study_uid VARCHAR(64), file_name VARCHAR(255), file_size BIGINT, PRIMARY KEY (study_uid, file_name));
CREATE TABLE IF NOT EXISTS host (host_id VARCHAR(64) PRIMARY KEY, ae_title VARCHAR(16), host_name VARCHAR(255), port INT);
CREATE TABLE IF NOT EXISTS forward_update (study_uid VARCHAR(64), host_id VARCHAR(64), PRIMARY KEY (study_uid, host_id));
CREATE TABLE IF NOT EXISTS reference (ref_type VARCHAR(32), ref_key VARCHAR(64), ref_name VARCHAR(255));
