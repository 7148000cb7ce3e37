-- The PostgreSQL database the database jobs' tests read: two schemas with tables, keys, indexes,
-- a view, a function, a procedure and a trigger. Run by the postgres OS user with psql.
DROP DATABASE IF EXISTS dbjobs WITH (FORCE);
DROP ROLE IF EXISTS dbjobs;
CREATE ROLE dbjobs LOGIN SUPERUSER PASSWORD 'dbjobs-pw';
CREATE DATABASE dbjobs OWNER dbjobs;
\c dbjobs
SET ROLE dbjobs;
CREATE SCHEMA hr;
CREATE SCHEMA sales;
CREATE TABLE hr.dept (id int PRIMARY KEY, name varchar(40) NOT NULL UNIQUE);
CREATE TABLE hr.emp (id int PRIMARY KEY, dept_id int REFERENCES hr.dept(id), name varchar(60), salary numeric(9,2));
CREATE INDEX emp_name_idx ON hr.emp (name);
CREATE VIEW hr.emp_names AS SELECT name FROM hr.emp;
CREATE FUNCTION hr.raise(n numeric) RETURNS numeric LANGUAGE sql AS 'SELECT n * 1.1';
CREATE PROCEDURE hr.reset_salaries() LANGUAGE sql AS 'UPDATE hr.emp SET salary = 0';
CREATE FUNCTION hr.touch() RETURNS trigger LANGUAGE plpgsql AS 'BEGIN RETURN NEW; END';
CREATE TRIGGER emp_touch BEFORE UPDATE ON hr.emp FOR EACH ROW EXECUTE FUNCTION hr.touch();
CREATE TABLE sales.orders (id int PRIMARY KEY, emp_id int REFERENCES hr.emp(id), total numeric(9,2));
INSERT INTO hr.dept VALUES (1, 'ops'), (2, 'dev');
INSERT INTO hr.emp VALUES (1, 1, 'ann', 10), (2, 2, 'bob', 20), (3, 2, 'cid', 30);
INSERT INTO sales.orders VALUES (1, 1, 5);
