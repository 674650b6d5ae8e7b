--liquibase formatted sql

--changeset demo:1 runWith:sqlplus
CREATE TABLE customer (id NUMBER(10) PRIMARY KEY, name VARCHAR2(100));
INSERT INTO customer (id, name) VALUES (1, 'Smith & Sons');

--changeset demo:2 runWith:sqlplus endDelimiter:/
UPDATE customer SET name = 'Smith and Sons' WHERE id = 1
/

--changeset demo:3 runWith:sqlplus
CREATE OR REPLACE VIEW customer_names AS SELECT name FROM customer;

--changeset demo:4
INSERT INTO customer (id, name) VALUES (2, 'Jones');
