-- The module's tables: relation records, check records, schemes, pulled amounts and logs.
-- Safe to run twice.
CREATE TABLE IF NOT EXISTS t_ict_relacctrecord (fid BIGINT PRIMARY KEY, fvoucherid BIGINT, fvoucherentry BIGINT,
  fassgrpid BIGINT, forgid BIGINT, fbooktypeid BIGINT, faccounttableid BIGINT, foporgid BIGINT, fstatus VARCHAR(2),
  fcreatetime TIMESTAMP, flastupdatetime TIMESTAMP, fdc VARCHAR(2), fcommonassgrp VARCHAR(1000), fcurrencyid BIGINT,
  frelevancetype VARCHAR(10), fbookeddate TIMESTAMP, fperiodid BIGINT, foriperiodid BIGINT, fisinitrecord CHAR(1) DEFAULT '0',
  fschemeid BIGINT, fbizdate TIMESTAMP, fedescription VARCHAR(500), fnumber VARCHAR(100), fsourcetype VARCHAR(10),
  fsourcesys VARCHAR(50), fvouchertype BIGINT, famt DECIMAL(23,2), famtbal DECIMAL(23,2), fvchcreatorid BIGINT,
  fbillstatus VARCHAR(2), faccountid BIGINT, famtloc DECIMAL(23,2), famtballoc DECIMAL(23,2), fcurrencylocid BIGINT,
  fbaldc VARCHAR(2));
CREATE TABLE IF NOT EXISTS t_ict_relcfrecord (fid BIGINT PRIMARY KEY, fvoucherid BIGINT, fvoucherentry BIGINT,
  fassgrpid BIGINT, forgid BIGINT, fbooktypeid BIGINT, faccounttableid BIGINT, foporgid BIGINT, fstatus VARCHAR(2),
  fcreatetime TIMESTAMP, flastupdatetime TIMESTAMP, fdc VARCHAR(2), fcommonassgrp VARCHAR(1000), fcurrencyid BIGINT,
  frelevancetype VARCHAR(10), fbookeddate TIMESTAMP, fperiodid BIGINT, foriperiodid BIGINT, fisinitrecord CHAR(1) DEFAULT '0',
  fschemeid BIGINT, fbizdate TIMESTAMP, fedescription VARCHAR(500), fnumber VARCHAR(100), fsourcetype VARCHAR(10),
  fsourcesys VARCHAR(50), fvouchertype BIGINT, famt DECIMAL(23,2), famtbal DECIMAL(23,2), fvchcreatorid BIGINT,
  fbillstatus VARCHAR(2), fcashflowitemid BIGINT, fconvertamt DECIMAL(23,2), fconvertamtbal DECIMAL(23,2),
  fconcurrencyid BIGINT, fbaldc VARCHAR(2));
CREATE TABLE IF NOT EXISTS t_ict_cross_record (fid BIGINT PRIMARY KEY, fbillno VARCHAR(100), fperiodid BIGINT,
  fchecktype VARCHAR(2), fverifyschemeid BIGINT, fcurorgid BIGINT, foporgid BIGINT, fcheckstatus VARCHAR(2),
  fremark VARCHAR(500), fcreatetime TIMESTAMP, fbooktypeid BIGINT, fcheckoperatorid BIGINT);
CREATE TABLE IF NOT EXISTS t_ict_cross_entry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, forgid BIGINT,
  fopporgid BIGINT, frelrecordid BIGINT, fvoucherentryid BIGINT, fvoucherid BIGINT, fvoucherno VARCHAR(100),
  fcurrencyid BIGINT, fassgrpid BIGINT, fbookeddate TIMESTAMP, fdc VARCHAR(2), fdesc VARCHAR(500), faccountid BIGINT,
  famt DECIMAL(23,2), famtloc DECIMAL(23,2), famtverify DECIMAL(23,2), famtverifyloc DECIMAL(23,2),
  famtbal DECIMAL(23,2), famtballoc DECIMAL(23,2), floccurid BIGINT);
CREATE TABLE IF NOT EXISTS t_ict_cf_cross_record (fid BIGINT PRIMARY KEY, fbillno VARCHAR(100), fperiodid BIGINT,
  fchecktype VARCHAR(2), fverifyschemeid BIGINT, fcurorgid BIGINT, foporgid BIGINT, fcheckstatus VARCHAR(2),
  fremark VARCHAR(500), fcreatetime TIMESTAMP, fbooktypeid BIGINT, fcheckoperatorid BIGINT);
CREATE TABLE IF NOT EXISTS t_ict_cf_cross_entry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, forgid BIGINT,
  fopporgid BIGINT, frelrecordid BIGINT, fvoucherentryid BIGINT, fvoucherid BIGINT, fvoucherno VARCHAR(100),
  fcurrencyid BIGINT, fassgrpid BIGINT, fbookeddate TIMESTAMP, fdc VARCHAR(2), fdesc VARCHAR(500),
  fcashflowitemid BIGINT, famt DECIMAL(23,2), famtverify DECIMAL(23,2), famtbal DECIMAL(23,2), fconcurrencyid BIGINT,
  fconvertamt DECIMAL(23,2), fconvertamtverify DECIMAL(23,2), fconvertamtbal DECIMAL(23,2));
CREATE TABLE IF NOT EXISTS t_ict_verifyscheme (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
  fmasterid BIGINT, ftransactiontype VARCHAR(2), fbooktypeid BIGINT, faccounttableid BIGINT,
  fbizdateceron BOOLEAN DEFAULT FALSE, fdays INT DEFAULT 0, fenable CHAR(1) DEFAULT '1', fcreateorgid BIGINT);
CREATE TABLE IF NOT EXISTS t_ict_verifyschemeentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT,
  faccountid BIGINT, fcashflowitemid BIGINT, finteriorassgrpid BIGINT);
CREATE TABLE IF NOT EXISTS t_ict_verifyscheme_cag (fpkid BIGINT PRIMARY KEY, fentryid BIGINT, fbasedataid BIGINT);
CREATE TABLE IF NOT EXISTS t_ict_acctpuchamt (fid BIGINT PRIMARY KEY, forgid BIGINT, foporgid BIGINT, fperiodid BIGINT,
  fschemeid BIGINT, fcurrencyid BIGINT, fbooktypeid BIGINT, famt DECIMAL(23,2), famtbal DECIMAL(23,2),
  famtloc DECIMAL(23,2), famtballoc DECIMAL(23,2));
CREATE TABLE IF NOT EXISTS t_ict_cfpuchamt (fid BIGINT PRIMARY KEY, forgid BIGINT, foporgid BIGINT, fperiodid BIGINT,
  fschemeid BIGINT, fcurrencyid BIGINT, fconcurrencyid BIGINT, fbooktypeid BIGINT, famt DECIMAL(23,2),
  famtbal DECIMAL(23,2), fconvertamt DECIMAL(23,2), fconvertamtbal DECIMAL(23,2));
CREATE TABLE IF NOT EXISTS t_ict_acctpuchamt_log (fid BIGINT PRIMARY KEY, forgid BIGINT, fbooktypeid BIGINT,
  fperiodid BIGINT, frelrecordid BIGINT, fentryid BIGINT, famt DECIMAL(23,2), famtloc DECIMAL(23,2),
  fconvertamt DECIMAL(23,2), fdc VARCHAR(2), foptype VARCHAR(20), fpullamtcaled BOOLEAN DEFAULT FALSE,
  fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_ict_cfpuchamt_log (fid BIGINT PRIMARY KEY, forgid BIGINT, fbooktypeid BIGINT,
  fperiodid BIGINT, frelrecordid BIGINT, fentryid BIGINT, famt DECIMAL(23,2), famtloc DECIMAL(23,2),
  fconvertamt DECIMAL(23,2), fdc VARCHAR(2), foptype VARCHAR(20), fpullamtcaled BOOLEAN DEFAULT FALSE,
  fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_ict_pulldatalog (fid BIGINT PRIMARY KEY, ftype VARCHAR(2), forgid BIGINT,
  fbooktypeid BIGINT, fperiodid BIGINT, ftimestamp TIMESTAMP, fbillstatus VARCHAR(2));
CREATE TABLE IF NOT EXISTS t_ict_pullacctdetaillog (fid BIGINT PRIMARY KEY, fcreatorid BIGINT, forgid BIGINT,
  fbooktypeid BIGINT, fvoucherid BIGINT, fvchnumber VARCHAR(100), fbookeddate TIMESTAMP, fvouchertype VARCHAR(100),
  fexecdetail VARCHAR(1000), fstatus VARCHAR(2), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_ict_pullcfdetaillog (fid BIGINT PRIMARY KEY, fcreatorid BIGINT, forgid BIGINT,
  fbooktypeid BIGINT, fvoucherid BIGINT, fvchnumber VARCHAR(100), fbookeddate TIMESTAMP, fvouchertype VARCHAR(100),
  fexecdetail VARCHAR(1000), fstatus VARCHAR(2), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_ict_pullacctdetail_log (fid BIGINT PRIMARY KEY, fcreator VARCHAR(100), forg VARCHAR(100),
  fbooktype VARCHAR(100), fvoucherid BIGINT, fvchnumber VARCHAR(100), fbookeddate TIMESTAMP, fexecdetail VARCHAR(1000),
  fstatus VARCHAR(2), fcreatetime TIMESTAMP, fusername VARCHAR(100), fvouchertype VARCHAR(100), fopdate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_ict_pullcfdetail_log (fid BIGINT PRIMARY KEY, fcreator VARCHAR(100), forg VARCHAR(100),
  fbooktype VARCHAR(100), fvoucherid BIGINT, fvchnumber VARCHAR(100), fbookeddate TIMESTAMP, fexecdetail VARCHAR(1000),
  fstatus VARCHAR(2), fcreatetime TIMESTAMP, fusername VARCHAR(100), fvouchertype VARCHAR(100), fopdate TIMESTAMP);
