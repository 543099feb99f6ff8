-- The platform's tables, with the columns in the order that the code reads them.
create table WB_USER (
  USERNAME varchar(50) not null primary key,
  PASSWORD varchar(100),
  REAL_NAME varchar(50),
  CODE varchar(50),
  SCOPE varchar(50),
  DEPT varchar(100),
  ROLENAME varchar(500),
  ROOT_PATH varchar(200),
  PIC longblob
);
create table WB_LOG (LOG_DATE datetime not null, USER_NAME varchar(50), IP varchar(50), MSG text, LOG_TYPE int);
create table WB_DO (
  USERNAME varchar(50), START_DATE datetime, TITLE varchar(200), END_DATE datetime, PRIORITY varchar(20),
  INTERVAL_TYPE varchar(10), WB_TAG1 varchar(100), WB_TAG2 varchar(100)
);
create table WB_TASK (
  TASK_NAME varchar(100) not null primary key, TASK_TYPE int, EXPRESS varchar(50), START_DATE datetime,
  END_DATE datetime, CLASS_NAME varchar(200), STATUS int, DESC1 text
);
create table WB_QUERY (WB_NAME varchar(100) not null primary key, WB_SQL text, WB_JNDI varchar(100));
create table WB_QUERYFILE (WB_DATE datetime, WB_TITLE varchar(200), WB_DATA longblob);
create table WB_DUAL (DUMMY char(1));
insert into WB_DUAL values ('X');
-- Scopes that expired, on EXP_DATE.
create table WB_EXPSCOPE (SCOPE varchar(50) not null primary key, EXP_DATE datetime);
-- Salary items: the WB_SALARY column, its label, default, formula and type (0 plain, 1 key item,
-- 2 deduction total, 3 net pay), in ITEM_ORDER.
create table WB_SALARYITEM (
  ITEM_ORDER int, FIELD_NAME varchar(20), LABEL varchar(50), DEFAULT_VALUE varchar(50), FORMULA varchar(500), ITEM_TYPE varchar(2)
);
create table WB_SALARY (
  WB_DATE datetime, CODE varchar(50), S1 decimal(12,2), S2 decimal(12,2), S3 decimal(12,2), S4 decimal(12,2), S5 decimal(12,2),
  S6 decimal(12,2), S7 decimal(12,2), S8 decimal(12,2), SCOPE varchar(50)
);
-- Staff assessment: WB_CONTENT is a JSON array of {TS_TITLE, TS_RATE}; the results are the chosen
-- option values (5 best to 1) joined by commas, the ranks 1 to 5.
create table WB_TEST (
  CODE varchar(50), WB_DATE datetime, WB_CREATOR varchar(50), WB_CONTENT text, WB_SELFRESULT varchar(500), WB_SELFRANK int,
  WB_LEADERRESULT varchar(500), WB_LEADERRANK int
);
-- A user's mailbox: MAIL_TYPE pop3 or imap, MAIL_RECEIVE the host, MAIL_DESC 2 for newest first.
create table WB_MAIL (
  USERNAME varchar(50) not null primary key, MAIL_TYPE varchar(10), MAIL_RECEIVE varchar(100), MAIL_USER varchar(100),
  MAIL_PWD varchar(100), MAIL_DESC varchar(2)
);
-- Key lists: KEY_VALUE holds JSON, [[code,text],...] for a text map, a tree for DEPT and ROLE.
create table WB_KEY (KEY_NAME varchar(50) not null primary key, KEY_VALUE text);
-- The sign-in user (password admin).
insert into WB_USER values ('admin', 'admin', '管理员', '0001', 'system', '总部', '管理员', 'admin', null);
-- Its mailbox: the one that bin/start runs in GreenMail.
insert into WB_MAIL values ('admin', 'imap', 'localhost', 'mail', 'mail', '2');
