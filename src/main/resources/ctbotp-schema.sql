-- Tables of the cross-tenant business-flow tracking library, and the registration of the entities
-- it reads through the platform's ORM (entity number -> table). The platform's stand-in runs this
-- script once, when it first connects. Per-entity tables (a bill's own table, its cross-tenant
-- tracker table and its link-set tables) are data: the caller creates and registers them.

-- cross-tenant conversion rules (paths, rules and their cached elements)
CREATE TABLE IF NOT EXISTS T_CTBOTP_CONVERTRULE (
    fid VARCHAR(36) PRIMARY KEY,
    fname VARCHAR(200),
    FType CHAR(1) DEFAULT '1',
    fenable CHAR(1) DEFAULT '1',
    FTenantPath VARCHAR(100),
    fcreatedate TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    fsbizappname VARCHAR(100),
    fsourcetenant VARCHAR(100),
    fsourcedatacenter VARCHAR(100),
    fsourceaccountnumber VARCHAR(100),
    FSourceEntityNumber VARCHAR(100),
    fsourceentityname VARCHAR(200),
    ftbizappname VARCHAR(100),
    FTargetEntityNumber VARCHAR(100),
    ftargetentityname VARCHAR(200),
    ftargettenant VARCHAR(100),
    ftargetdatacenter VARCHAR(100),
    ftargetaccountnumber VARCHAR(100),
    fsynctype VARCHAR(10)
);

-- conversion rules of the apps
CREATE TABLE IF NOT EXISTS T_BOTP_ConvertRule (
    fid VARCHAR(36) PRIMARY KEY,
    fbizappid VARCHAR(36)
);

-- sync logs; the log form of an AbstractSyncLogService subclass is registered on this table
CREATE TABLE IF NOT EXISTS t_ctbotp_synclog (
    fid BIGINT PRIMARY KEY,
    fstenantcode VARCHAR(100),
    fsaccountid VARCHAR(100),
    fsentitykey VARCHAR(100),
    fsbillid BIGINT DEFAULT 0,
    fsbillno VARCHAR(100),
    fttenantcode VARCHAR(100),
    ftaccountid VARCHAR(100),
    ftentitykey VARCHAR(100),
    ftbillid BIGINT DEFAULT 0,
    ftbillno VARCHAR(100),
    fstatus VARCHAR(10),
    fdesc VARCHAR(2000),
    fsynccontent CLOB,
    fcreatetime TIMESTAMP,
    fupdatetime TIMESTAMP,
    fupdatestatuscount INT DEFAULT 0,
    fsynctype VARCHAR(10),
    fruleid VARCHAR(36),
    frulename VARCHAR(200),
    funiquekey VARCHAR(200),
    flksyncstatus VARCHAR(10),
    fsourceoperate VARCHAR(100),
    frootjobid BIGINT DEFAULT 0,
    fopuser BIGINT DEFAULT 0,
    fstarttime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_botp_log (
    fid BIGINT PRIMARY KEY,
    flogtype VARCHAR(20),
    fstarttime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- bill-level links inside one tenant and account (botp_billtracker)
CREATE TABLE IF NOT EXISTS t_botp_billtracker (
    fstableid BIGINT NOT NULL,
    fsbillid BIGINT NOT NULL,
    fttableid BIGINT NOT NULL,
    ftbillid BIGINT NOT NULL
);

-- entry-level links inside one tenant and account (botp_entrytracker): both ends' main table,
-- bill, entry table and entry; an end whose table is its main table is the bill head
CREATE TABLE IF NOT EXISTS t_botp_entrytracker (
    fsmaintableid BIGINT NOT NULL,
    fsbillid BIGINT NOT NULL,
    fstableid BIGINT NOT NULL,
    fsid BIGINT NOT NULL,
    ftmaintableid BIGINT NOT NULL,
    ftbillid BIGINT NOT NULL,
    fttableid BIGINT NOT NULL,
    ftid BIGINT NOT NULL
);

-- cross-tenant bill sync routes (bos_ctbotp_billroute)
CREATE TABLE IF NOT EXISTS t_ctbotp_billroute (
    fstenantcode VARCHAR(100),
    fsaccountid VARCHAR(100),
    fsentitykey VARCHAR(100),
    fsbillid BIGINT,
    fttenantcode VARCHAR(100),
    ftaccountid VARCHAR(100),
    ftentitykey VARCHAR(100),
    ftbillid BIGINT
);

-- tenant records (bos_ctbotp_tenant) and the tenant paths leaving them (bos_ctbotp_tenantpath)
CREATE TABLE IF NOT EXISTS t_ctbotp_tenant (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    ftenantid VARCHAR(100),
    faccountid VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_ctbotp_tenantpath (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fsourcetenant BIGINT
);

MERGE INTO t_meta_entity (fnumber, falias, fdbroutekey, fname) KEY (fnumber) VALUES
    ('botp_billtracker', 't_botp_billtracker', 'sys', 'botp_billtracker'),
    ('botp_entrytracker', 't_botp_entrytracker', 'sys', 'botp_entrytracker'),
    ('bos_ctbotp_billroute', 't_ctbotp_billroute', 'sys', 'bos_ctbotp_billroute'),
    ('bos_ctbotp_tenant', 't_ctbotp_tenant', 'basedata', 'bos_ctbotp_tenant'),
    ('bos_ctbotp_tenantpath', 't_ctbotp_tenantpath', 'basedata', 'bos_ctbotp_tenantpath');
