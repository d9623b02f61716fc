-- Stand-in: the host platform's tables (organisations, users, base data, general ledger) in the
-- stand-in's H2 database. Safe to run twice.
CREATE SEQUENCE IF NOT EXISTS kd_id_seq START WITH 1000000;
CREATE TABLE IF NOT EXISTS t_org_org (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
  fenable CHAR(1) DEFAULT '1', fparentid BIGINT);
CREATE TABLE IF NOT EXISTS t_sec_user (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_bd_currency (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_bd_accountbookstype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_bd_periodtype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_bd_period (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
  fperiodtypeid BIGINT, fbegindate TIMESTAMP, fenddate TIMESTAMP, fperiodyear INT, fperiodnumber INT);
CREATE TABLE IF NOT EXISTS t_bd_accounttable (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_bd_account (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
  fmasterid BIGINT, fparentid BIGINT, faccounttableid BIGINT);
CREATE TABLE IF NOT EXISTS t_gl_cashflowitem (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
  fmasterid BIGINT, fparentid BIGINT, fdirection VARCHAR(2));
CREATE TABLE IF NOT EXISTS t_bd_asstacttype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
  fflexfield VARCHAR(50), fvaluesource VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_bd_customer (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
  finternalcompanyid BIGINT);
CREATE TABLE IF NOT EXISTS t_bd_supplier (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
  finternalcompanyid BIGINT);
CREATE TABLE IF NOT EXISTS t_bd_accountbooks (fid BIGINT PRIMARY KEY, forgid BIGINT, fbookstypeid BIGINT,
  fperiodtypeid BIGINT, fstartperiodid BIGINT, fcurperiodid BIGINT, faccounttableid BIGINT,
  fisbizunit CHAR(1) DEFAULT '1', fenable CHAR(1) DEFAULT '1', fbasecurrencyid BIGINT);
CREATE TABLE IF NOT EXISTS t_gl_vouchertype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_gl_voucher (fid BIGINT PRIMARY KEY, fbillno VARCHAR(100), forgid BIGINT,
  fbooktypeid BIGINT, fperiodid BIGINT, fbookeddate TIMESTAMP, fbizdate TIMESTAMP, fbillstatus VARCHAR(2),
  fsourcetype VARCHAR(10) DEFAULT '', fvouchertypeid BIGINT, fcreatorid BIGINT, fmodifytime TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  flocalcurid BIGINT, fdescription VARCHAR(500));
CREATE TABLE IF NOT EXISTS t_gl_voucherentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, faccountid BIGINT,
  fassgrpid BIGINT, fcurrencyid BIGINT, fdebitori DECIMAL(23,2) DEFAULT 0, fcreditori DECIMAL(23,2) DEFAULT 0,
  fdebitlocal DECIMAL(23,2) DEFAULT 0, fcreditlocal DECIMAL(23,2) DEFAULT 0, flocalrate DECIMAL(23,10) DEFAULT 1,
  fentrydc VARCHAR(2), fedescription VARCHAR(500), febizdate TIMESTAMP, fmaincfitemid BIGINT, fmaincfassgrpid BIGINT,
  fmaincfamount DECIMAL(23,2) DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_gl_assist (fid BIGINT PRIMARY KEY, fassvals VARCHAR(2000));
CREATE TABLE IF NOT EXISTS t_gl_assist_bd (fid BIGINT PRIMARY KEY, fhg BIGINT, fasstype VARCHAR(50), fassval BIGINT);
CREATE TABLE IF NOT EXISTS t_gl_balance (fid BIGINT PRIMARY KEY, forgid BIGINT, fbooktypeid BIGINT, fperiodid BIGINT,
  faccountid BIGINT, fassgrpid BIGINT, fcurrencyid BIGINT, fbeginfor DECIMAL(23,2) DEFAULT 0,
  fbeginlocal DECIMAL(23,2) DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_gl_acnotice_logentry (fentryid BIGINT PRIMARY KEY, fvoucherid BIGINT, fopvoucherid BIGINT);
CREATE TABLE IF NOT EXISTS t_gl_acnotice_oplogentry (fentryid BIGINT PRIMARY KEY, fvoucherid BIGINT, fopvoucherid BIGINT);
CREATE TABLE IF NOT EXISTS t_gl_cfnotice_logentry (fentryid BIGINT PRIMARY KEY, fvoucherid BIGINT, fopvoucherid BIGINT);
CREATE TABLE IF NOT EXISTS t_gl_cfnotice_oplogentry (fentryid BIGINT PRIMARY KEY, fvoucherid BIGINT, fopvoucherid BIGINT);
CREATE TABLE IF NOT EXISTS t_bos_applog (fid BIGINT PRIMARY KEY, fopname VARCHAR(100), fopdescription VARCHAR(1000),
  fbizobj VARCHAR(100), forgid BIGINT, fuserid BIGINT, foptime TIMESTAMP);
