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
  PIC longblob,
  SEX varchar(10), EDUCATION varchar(10), MAR varchar(10), POL varchar(10), HUJI varchar(10)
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
-- Workflow forms. WB_FORM: a form's fields in ITEM_ORDER; FIELD_TYPE 1 text, 2 number, 3 money,
-- 4 date, 5 date and time, 6 long text, 7 list (OPTION_LIST "a;b", or "{部门}"), 8 attachment;
-- SINGLE 1 for a field of the form's head, else a column of its detail grid.
create table WB_FORM (
  WB_NAME varchar(100), ITEM_ORDER int, FIELD_NAME varchar(20), LABEL varchar(50), FIELD_TYPE int, OPTION_LIST varchar(500),
  DEFAULT_VALUE varchar(200), EXPRESS varchar(500), REQUIRED varchar(5), SINGLE varchar(5), WIDTH int
);
-- A form's flow (approvers: F1/F2 levels of the applicant's department managers, F3/F4 of the chosen
-- department's, DEPT_LIST, USER_LIST rules, in WB_ORDER; WB_DO the handler rules) and its style.
create table WB_FLOW (
  WB_NAME varchar(100) not null primary key, F1 int, F2 int, F3 int, F4 int, DEPT_LIST varchar(500), USER_LIST text, WB_DO text,
  WB_ORDER varchar(20), DEPT_TITLE varchar(50), WB_INFO1 varchar(500), WB_INFO2 varchar(500), WB_STYLE varchar(2), WB_SCRIPT text,
  WB_ONOK text, WB_FUNC text, WB_MEMO text, WB_SUBCAP varchar(50)
);
-- A filled form: ROW_NO 0 holds the head, the other rows the detail grid. WB_SORT is the state
-- (1 approving, 2 rejected, 3 passed on, 4 approved, 5 returned, 6 done, 7 handed on); A43 the
-- replies, A44/A45 the approvers and approval history, A51 the attachment (A138 its name), A133/A134
-- the handler and handlers, A136 the chosen department, A137 the current approver, A139 the title.
create table WB_APPDATA (
  WB_ID varchar(50), ROW_NO int, WB_NAME varchar(100), WB_DATE datetime, WB_SORT int, A1 varchar(200), A2 decimal(14,2),
  A3 decimal(14,2), A4 datetime, A5 datetime, A6 text, A7 varchar(200), A43 text, A44 varchar(1000), A45 text, A51 longblob,
  A133 varchar(100), A134 varchar(1000), A136 varchar(100), A137 varchar(100), A138 varchar(200), A139 varchar(200)
);
-- A user's mailbox: MAIL_TYPE pop3 or imap, MAIL_RECEIVE the host, MAIL_DESC 2 for newest first.
create table WB_MAIL (
  USERNAME varchar(50) not null primary key, MAIL_TYPE varchar(10), MAIL_RECEIVE varchar(100), MAIL_USER varchar(100),
  MAIL_PWD varchar(100), MAIL_DESC varchar(2)
);
-- Key lists: KEY_VALUE holds JSON, [[code,text],...] for a text map, a tree for DEPT and ROLE.
create table WB_KEY (KEY_NAME varchar(50) not null primary key, KEY_VALUE text);
-- The sign-in user (password admin).
insert into WB_USER values ('admin', 'admin', '管理员', '0001', 'system', '总部', '管理员', 'admin', null, null, null, null, null, null);
-- Its mailbox: the one that bin/start runs in GreenMail.
insert into WB_MAIL values ('admin', 'imap', 'localhost', 'mail', 'mail', '2');
