-- The MySQL (MariaDB) schemas the database jobs' tests read: tables, keys, indexes, a view, a
-- function, a procedure and a trigger. Run by root with the mysql client.
DROP DATABASE IF EXISTS dbjobs_sales;
DROP DATABASE IF EXISTS dbjobs_hr;
DROP USER IF EXISTS 'dbjobs'@'127.0.0.1';
CREATE USER 'dbjobs'@'127.0.0.1' IDENTIFIED BY 'dbjobs-pw';
GRANT ALL ON *.* TO 'dbjobs'@'127.0.0.1';
CREATE DATABASE dbjobs_hr;
CREATE DATABASE dbjobs_sales;
CREATE TABLE dbjobs_hr.dept (id int PRIMARY KEY, name varchar(40) NOT NULL UNIQUE) ENGINE=InnoDB;
CREATE TABLE dbjobs_hr.emp (id int PRIMARY KEY, dept_id int, name varchar(60), salary decimal(9,2),
  KEY emp_name_idx (name), CONSTRAINT emp_dept_fk FOREIGN KEY (dept_id) REFERENCES dbjobs_hr.dept (id)) ENGINE=InnoDB;
CREATE VIEW dbjobs_hr.emp_names AS SELECT name FROM dbjobs_hr.emp;
CREATE FUNCTION dbjobs_hr.raise(n decimal(9,2)) RETURNS decimal(9,2) DETERMINISTIC RETURN n * 1.1;
CREATE PROCEDURE dbjobs_hr.reset_salaries() UPDATE dbjobs_hr.emp SET salary = 0;
CREATE TRIGGER dbjobs_hr.emp_touch BEFORE UPDATE ON dbjobs_hr.emp FOR EACH ROW SET NEW.name = NEW.name;
CREATE TABLE dbjobs_sales.orders (id int PRIMARY KEY, emp_id int, total decimal(9,2),
  CONSTRAINT orders_emp_fk FOREIGN KEY (emp_id) REFERENCES dbjobs_hr.emp (id)) ENGINE=InnoDB;
INSERT INTO dbjobs_hr.dept VALUES (1, 'ops'), (2, 'dev');
INSERT INTO dbjobs_hr.emp VALUES (1, 1, 'ann', 10), (2, 2, 'bob', 20), (3, 2, 'cid', 30);
INSERT INTO dbjobs_sales.orders VALUES (1, 1, 5);
ANALYZE TABLE dbjobs_hr.dept, dbjobs_hr.emp, dbjobs_sales.orders;
