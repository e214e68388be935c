-- Stand-in: the seed of the stand-in Oracle server (OracleDriver), run once on each new
-- in-memory database. The V$ and GV$ views the Oracle tests read are plain tables here, with rows
-- for two RAC instances (inst_id 1 and 2, reported as DB01 and DB02). LOGINS holds the accounts
-- the stand-in accepts.
CREATE TABLE LOGINS (USERNAME VARCHAR2(128), PASSWORD VARCHAR2(128));
INSERT INTO LOGINS VALUES ('SYSTEM', 'manager');

CREATE TABLE V$INSTANCE (INSTANCE_NAME VARCHAR2(16), VERSION VARCHAR2(17));
INSERT INTO V$INSTANCE VALUES ('DB01', '19.0.0.0.0');
CREATE TABLE V$DATABASE (NAME VARCHAR2(9), CDB VARCHAR2(3));
INSERT INTO V$DATABASE VALUES ('DB0', 'NO');

CREATE TABLE GV$LIBRARYCACHE (INST_ID NUMBER, NAMESPACE VARCHAR2(64), PINS NUMBER, RELOADS NUMBER);
INSERT INTO GV$LIBRARYCACHE VALUES (1, 'SQL AREA', 60000, 60), (1, 'TABLE/PROCEDURE', 40000, 40),
 (2, 'SQL AREA', 30000, 150), (2, 'TABLE/PROCEDURE', 20000, 50);

CREATE TABLE GV$ROWCACHE (INST_ID NUMBER, PARAMETER VARCHAR2(32), GETS NUMBER, GETMISSES NUMBER);
INSERT INTO GV$ROWCACHE VALUES (1, 'dc_objects', 12000, 300), (1, 'dc_users', 8000, 100),
 (2, 'dc_objects', 6000, 400), (2, 'dc_users', 4000, 100);

-- Each instance's 'sorts (memory)' and 'sorts (disk)' rows sit next to each other.
CREATE TABLE GV$SYSSTAT (INST_ID NUMBER, NAME VARCHAR2(64), VALUE NUMBER);
INSERT INTO GV$SYSSTAT VALUES (1, 'db block gets', 40000), (1, 'consistent gets', 60000),
 (1, 'physical reads', 5000), (1, 'sorts (memory)', 9000), (1, 'sorts (disk)', 10),
 (1, 'parse count (total)', 10000), (1, 'parse count (hard)', 500), (1, 'execute count', 40000),
 (1, 'parse time cpu', 300), (1, 'parse time elapsed', 500), (1, 'CPU used by this session', 6000),
 (2, 'db block gets', 30000), (2, 'consistent gets', 70000),
 (2, 'physical reads', 8000), (2, 'sorts (memory)', 4000), (2, 'sorts (disk)', 20),
 (2, 'parse count (total)', 20000), (2, 'parse count (hard)', 2000), (2, 'execute count', 50000),
 (2, 'parse time cpu', 400), (2, 'parse time elapsed', 800), (2, 'CPU used by this session', 10000);

CREATE TABLE V$SYSSTAT (NAME VARCHAR2(64), VALUE NUMBER);
INSERT INTO V$SYSSTAT VALUES ('bytes sent via SQL*Net to client', 200000),
 ('bytes received via SQL*Net from client', 100000), ('SQL*Net roundtrips to/from client', 300);

CREATE TABLE GV$LATCHNAME (INST_ID NUMBER, LATCH# NUMBER, NAME VARCHAR2(64));
INSERT INTO GV$LATCHNAME VALUES (1, 140, 'redo copy'), (1, 141, 'redo allocation'),
 (2, 140, 'redo copy'), (2, 141, 'redo allocation');
CREATE TABLE GV$LATCH (INST_ID NUMBER, LATCH# NUMBER, NAME VARCHAR2(64), IMMEDIATE_GETS NUMBER, IMMEDIATE_MISSES NUMBER);
INSERT INTO GV$LATCH VALUES (1, 140, 'redo copy', 8000, 4), (1, 141, 'redo allocation', 900, 1),
 (2, 140, 'redo copy', 6000, 6), (2, 141, 'redo allocation', 700, 2);

-- Five components in use per instance: 1024 MB on instance 1, 768 MB on instance 2.
CREATE TABLE GV$SGA_DYNAMIC_COMPONENTS (INST_ID NUMBER, COMPONENT VARCHAR2(64), CURRENT_SIZE NUMBER);
INSERT INTO GV$SGA_DYNAMIC_COMPONENTS VALUES (1, 'shared pool', 268435456), (1, 'large pool', 67108864),
 (1, 'java pool', 67108864), (1, 'streams pool', 134217728), (1, 'DEFAULT buffer cache', 536870912),
 (1, 'KEEP buffer cache', 0),
 (2, 'shared pool', 268435456), (2, 'large pool', 33554432),
 (2, 'java pool', 33554432), (2, 'streams pool', 67108864), (2, 'DEFAULT buffer cache', 402653184),
 (2, 'KEEP buffer cache', 0);

-- VALUE is text on Oracle; a number here, so that VALUE/1024/1024 divides as there.
CREATE TABLE GV$PARAMETER (INST_ID NUMBER, NAME VARCHAR2(80), VALUE NUMBER);
INSERT INTO GV$PARAMETER VALUES (1, 'memory_target', 4294967296), (1, 'pga_aggregate_target', 1073741824),
 (1, 'sga_target', 2147483648), (1, 'sga_max_size', 2684354560),
 (2, 'memory_target', 4026531840), (2, 'pga_aggregate_target', 1073741824),
 (2, 'sga_target', 1610612736), (2, 'sga_max_size', 2147483648);

CREATE TABLE GV$BUFFER_POOL_STATISTICS (INST_ID NUMBER, NAME VARCHAR2(20), BUFFER_BUSY_WAIT NUMBER, DB_BLOCK_GETS NUMBER, CONSISTENT_GETS NUMBER);
INSERT INTO GV$BUFFER_POOL_STATISTICS VALUES (1, 'DEFAULT', 2000, 40000, 60000), (2, 'DEFAULT', 5000, 30000, 70000);

CREATE TABLE GV$SYSTEM_EVENT (INST_ID NUMBER, EVENT VARCHAR2(64), TOTAL_WAITS NUMBER);
INSERT INTO GV$SYSTEM_EVENT VALUES (1, 'buffer busy waits', 3000), (2, 'buffer busy waits', 4000);

CREATE TABLE V$PARAMETER (NAME VARCHAR2(80), VALUE VARCHAR2(512), ISDEPRECATED VARCHAR2(5));
INSERT INTO V$PARAMETER VALUES ('processes', '300', 'FALSE'), ('sessions', '472', 'FALSE'),
 ('cpu_count', '4', 'FALSE'), ('db_block_size', '8192', 'FALSE'), ('db_name', 'DB0', 'FALSE'),
 ('cluster_database', 'TRUE', 'FALSE'), ('instance_name', 'DB01', 'FALSE'),
 ('nls_language', 'AMERICAN', 'FALSE'), ('open_cursors', '300', 'FALSE'),
 ('sga_max_size', '2684354560', 'FALSE'), ('log_archive_start', 'FALSE', 'TRUE'),
 ('utl_file_dir', NULL, 'TRUE'), ('undo_tablespace', 'UNDOTBS1', 'FALSE');
