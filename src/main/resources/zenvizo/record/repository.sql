-- The data engine's repository: one row a message qualifier.
create table MESSAGE_QUALIFIER (NAME VARCHAR(128) NOT NULL PRIMARY KEY, QUALIFIER VARCHAR(1024));
