/*
 * Reads a fixed list of Oracle initialization parameters from V$PARAMETER for one target database
 * and caches the name-to-value pairs in static tables, so all instances with the same target key
 * share one snapshot. The constructor takes host, port, SID, user and password from the
 * GenericTest settings and builds that key. computeValues is the entry point: it serialises
 * callers per key, throttles collection to about 90% of measurePeriod and calls collectMeasures.
 * collectMeasures picks the query by server version and the connection style by 12c/container
 * detection, then publishes a new Properties into datacollHash. After computeValues returns,
 * datacoll refers to the shared snapshot, and checkNull formats one value for reporting.
 */
package unnamed;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class OraServerBase extends GenericTest
{

    /**
     * Quoted, comma-separated parameter names pasted verbatim into the IN (...) list of strQuery,
     * so every entry needs single quotes, entries need commas between them, and the last one must
     * not end with a comma or the SQL will not parse.
     */
    String datameasure = "'processes','sessions','timed_statistics','resource_limit','license_max_sessions',"
            + "'license_sessions_warning','cpu_count','shared_pool_size','sga_max_size','shared_pool_reserved_size'"
            + ",'large_pool_size','java_pool_size','spfile','trace_enabled','nls_language',"
            + "'nls_territory','nls_sort','nls_date_language','nls_date_format','nls_currency','nls_numeric_characters',"
            + "'nls_iso_currency','nls_calendar','nls_time_format','nls_timestamp_format',"
            + "'nls_time_tz_format','nls_timestamp_tz_format','nls_dual_currency','nls_comp','nls_length_semantics',"
            + "'nls_nchar_conv_excp','disk_asynch_io','tape_asynch_io','dbwr_io_slaves','active_instance_count',"
            + "'control_files','db_block_buffers','db_block_size','db_writer_processes','compatible',"
            + "'remote_archive_enable','log_archive_start','log_archive_dest','standby_archive_dest',"
            + "'log_archive_trace','fal_server','fal_client','log_archive_format','log_buffer',"
            + "'log_checkpoint_interval','log_checkpoint_timeout','log_parallelism',"
            + "'db_files','db_file_multiblock_read_count','read_only_open_delayed',"
            + "'cluster_database','parallel_server','parallel_server_instances',"
            + "'cluster_database_instances','standby_file_management','log_checkpoints_to_alert',"
            + "'dml_locks','row_locking','serializable','replication_dependency_tracking','instance_number',"
            + "'transactions','transactions_per_rollback_segment','max_rollback_segments','rollback_segments',"
            + "'transaction_auditing','undo_management','undo_tablespace','undo_suppress_errors','undo_retention',"
            + "'O7_DICTIONARY_ACCESSIBILITY','remote_login_passwordfile','license_max_users',"
            + "'audit_sys_operations','db_domain','global_names','distributed_lock_timeout',"
            + "'instance_name','service_names',"
            + "'shared_servers','mts_servers','max_shared_servers','mts_max_servers','max_dispatchers','mts_max_dispatchers',"
            + "'shared_server_sessions','mts_sessions','local_listener','remote_listener',"
            + "'mts_service','mts_listener_address','mts_multiple_listeners','utl_file_dir','job_queue_processes',"
            + "'parallel_min_percent','create_bitmap_area_size','bitmap_merge_area_size','cursor_sharing',"
            + "'parallel_min_servers','parallel_max_servers','parallel_instance_group',"
            + "'parallel_execution_message_size','hash_join_enabled','hash_area_size',"
            + "'shadow_core_dump','background_core_dump','background_dump_dest',"
            + "'user_dump_dest','max_dump_file_size','core_dump_dest','oracle_trace_enable',"
            + "'oracle_trace_facility_path','oracle_trace_collection_path','oracle_trace_facility_name',"
            + "'oracle_trace_collection_name','oracle_trace_collection_size','object_cache_optimal_size',"
            + "'session_max_open_files','open_links','open_links_per_instance',"
            + "'optimizer_features_enable','audit_trail',"
            + "'sort_area_size','sort_area_retained_size','db_name','open_cursors','ifile',"
            + "'sql_trace','os_authent_prefix','optimizer_mode','sql_version','statistics_level',"
            + "'olap_page_pool_size','db_cache_size','audit_file_dest',"
            + "'max_enabled_roles','os_roles','rdbms_server_dn','remote_os_authent',"
            + "'remote_os_roles','sql92_security',"
            + "'cluster_interconnects','gc_files_to_locks','instance_groups','lock_name_space',"
            + "'max_commit_propagation_delay','thread',"
            + "'dg_broker_config_file1','dg_broker_config_file2',"
            + "'dg_broker_start','file_mapping','filesystemio_options','fileio_network_adapters',"
            + "'log_archive_dest_1','log_archive_dest_10','log_archive_dest_2','log_archive_dest_3','log_archive_dest_4','log_archive_dest_5','log_archive_dest_6','log_archive_dest_7','log_archive_dest_8','log_archive_dest_9',"
            + "'log_archive_dest_state_1','log_archive_dest_state_10','log_archive_dest_state_2','log_archive_dest_state_3','log_archive_dest_state_4','log_archive_dest_state_5','log_archive_dest_state_6','log_archive_dest_state_7','log_archive_dest_state_8','log_archive_dest_state_9',"
            + "'log_archive_duplex_dest','log_archive_max_processes','log_archive_min_succeed_dest',"
            + "'db_16k_cache_size','db_2k_cache_size','db_32k_cache_size','db_4k_cache_size','db_8k_cache_size',"
            + "'db_cache_advice','db_keep_cache_size','db_recycle_cache_size',"
            + "'global_context_pool_size','streams_pool_size','use_indirect_data_buffers',"
            + "'optimizer_dynamic_sampling','optimizer_index_caching','optimizer_index_cost_adj','star_transformation_enabled',"
            + "'parallel_adaptive_multi_user','parallel_automatic_tuning','parallel_threads_per_cpu',"
            // PLSQL attributes 
            + "'plsql_code_type','plsql_compiler_flags','plsql_debug','plsql_native_library_dir','plsql_native_library_subdir_count','plsql_optimize_level','plsql_v2_compatibility','plsql_warnings',"

            + "'backup_tape_io_slaves','aq_tm_processes','pga_aggregate_target',"
            + "'resource_manager_plan','workarea_size_policy','circuits','dispatchers','archive_lag_target',"
            + "'db_file_name_convert','drs_start','log_file_name_convert','tracefile_identifier',"
            + "'asm_diskgroups','asm_diskstring','asm_power_limit','asm_preferred_read_failure_groups',"
            + "'log_archive_dest_11','log_archive_dest_12','log_archive_dest_13','log_archive_dest_14','log_archive_dest_15','log_archive_dest_16','log_archive_dest_17','log_archive_dest_18','log_archive_dest_19','log_archive_dest_20','log_archive_dest_21','log_archive_dest_22','log_archive_dest_23','log_archive_dest_24','log_archive_dest_25','log_archive_dest_26','log_archive_dest_27','log_archive_dest_28','log_archive_dest_29','log_archive_dest_30','log_archive_dest_31',"
            + "'log_archive_dest_state_11','log_archive_dest_state_12','log_archive_dest_state_13','log_archive_dest_state_14','log_archive_dest_state_15','log_archive_dest_state_16','log_archive_dest_state_17','log_archive_dest_state_18','log_archive_dest_state_19','log_archive_dest_state_20','log_archive_dest_state_21','log_archive_dest_state_22','log_archive_dest_state_23','log_archive_dest_state_24','log_archive_dest_state_25','log_archive_dest_state_26','log_archive_dest_state_27','log_archive_dest_state_28','log_archive_dest_state_29','log_archive_dest_state_30','log_archive_dest_state_31',"
            + "'parallel_io_cap_enabled','resource_manager_cpu_allocation','sec_case_sensitive_logon'";

    String strDriver = "oracle.jdbc.driver.OracleDriver";
    String strDbHost = "";
    String strDbPort = "";
    String strOraSid = "";
    String strUserName = "";
    String strPassword = "";
    /**
     * Rebuilt on every collectMeasures call from the current version value.
     */
    String strQuery = "";

    /**
     * After computeValues this is the same Properties object stored in datacollHash for this key,
     * not a private copy, so other instances with the same key see the same object.
     */
    Properties datacoll;
    /**
     * Cache key shared by the static tables; it is only assigned after every constructor check
     * passes, so an instance whose settings failed validation keeps the empty key.
     */
    private String index = "";

    /**
     * Static map from key to the Properties of the last collection that finished and closed its
     * resources; failed runs leave the previous entry in place.
     */
    static Hashtable datacollHash = new Hashtable();
    /**
     * Static map from key to the currentTimeMillis of the last collection attempt, used by
     * computeValues to throttle.
     */
    private static Hashtable htLastTime = new Hashtable();

    /**
     * Monitor that guards creation of the per-key lock objects; new String gives a distinct object
     * rather than a shared interned literal.
     */
    private static String syncFlag = new String("lock!");
    /**
     * Static map from key to a Vector that is used only as that key's lock in computeValues.
     */
    private static Hashtable syncH = new Hashtable();
    
    /**
     * Starts at 10; getVersion maps 8.x and 9.x to 9, and any other readable version leaves 10.
     */
    double version = 10;
    /**
     * Set true only after getVersion reads v$instance, so the version is queried once per
     * instance; on failure it stays false and the next collection queries again.
     */
    boolean versionCheck = false;
    
    /**
     * isOracle12c and isCDB are set once from ConnectionManager.checkOracleVersion;
     * checkOracleVersion is cleared after the first attempt even if that attempt returned nothing,
     * so detection is not retried.
     */
    private boolean isOracle12c = false;
    private boolean checkOracleVersion = true;
    private boolean isCDB = false;
    private boolean isMessageLogged = false;

    /**
     * Checks each setting in order and throws on the first null or empty one; the exception is
     * caught and printed, so the object is still built, with fields after the failing one left at
     * their empty defaults.
     */
    public OraServerBase(String args[])
    {
        super(args);
        try
        {
            strDbHost = targetHost;
            if (strDbHost == null)
            {
                throw new Exception("Db Host cannot be null");
            } else if (strDbHost.length() == 0)
            {
                throw new Exception("Db Host cannot be empty");
            }

            strDbPort = portNo;
            if (strDbPort == null)
            {
                throw new Exception("Db Port cannot be null");
            } else if (strDbPort.length() == 0)
            {
                throw new Exception("Db Port cannot be empty");
            }

            // The SID is taken from the INFO parameter.
            strOraSid = getValueForParam("INFO");
            if (strOraSid == null)
            {
                throw new Exception("Oracle sid cannot be null");
            } else if (strOraSid.length() == 0)
            {
                throw new Exception("Oracle sid cannot be empty");
            }

            strUserName = getValueForParam("USER");
            if (strUserName == null)
            {
                throw new Exception("User name cannot be null");
            } else if (strUserName.length() == 0)
            {
                throw new Exception("User name cannot be empty");
            }
            strPassword = getValueForParam("PASSWORD");
            if (strPassword == null)
            {
                throw new Exception("Password connot be null");
            } else if (strPassword.length() == 0)
            {
                throw new Exception("Password cannot be empty");
            }
            // Example: reportingName "db1", port "1521", SID "ORCL" give the key "db1:1521:ORCL".
            index = this.reportingName + ":" + strDbPort + ":" + strOraSid;
        } catch (Exception e_OraServerBase_con)
        {
            e_OraServerBase_con.printStackTrace();
        }
    }

    /**
     * Opens a connection, reads the instance version and maps it to 9 or 10; a null connection
     * sets configError and returns 0 without setting versionCheck, which makes collectMeasures
     * pick the pre-10 query.
     */
    private double getVersion()
    {

        String strUrl = "jdbc:oracle:thin:@" + this.strDbHost + ":" + this.strDbPort + ":" + this.strOraSid;
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        double version=10;
        try
        {       
            conn = ConnectionManager.getConnection(entity,this.strDbHost, this.strDbPort, this.strOraSid, this.strUserName, this.strPassword,this.debug);
            if(conn == null)
            {
                this.configError = true;
                return 0;
            }
            stmt = conn.createStatement();
            rs = stmt.executeQuery("select version from v$instance");
            String strVersion = "10.0";
            // If several rows come back, the last one wins.
            while(rs.next())
            {
                strVersion = rs.getString(1);
            }
            if (strVersion != null && strVersion.trim().startsWith("9") | strVersion.startsWith("8"))
            {
                version = 9;
            } else if (strVersion.trim().startsWith("10"))
            {
                version = 10;    
            }
            versionCheck = true;
        } catch(Exception e)
        {
            e.printStackTrace();
            version = 10;
            versionCheck = false;
        }
        finally
        {
            closeRS(rs);
            closeST(stmt);
            closeCon(conn);
           
        }
        return version;       
    }

    /**
     * Closes quietly; assigning null only changes the local parameter, not the caller's variable.
     * closeST and closeCon follow the same pattern.
     */
    private void closeRS(ResultSet rs)
    {
        try
        {
            if (rs != null)
            {
                rs.close();
                rs = null;
            }
        } catch (Exception e)
        {
            rs = null;
        }

    }

    private void closeST(Statement st)
    {
        try
        {
            if (st != null)
            {
                st.close();
                st = null;
            }
        } catch (Exception e)
        {
            st = null;
        }

    }

    private void closeCon(Connection con)
    {
        try
        {
            if (con != null)
            {
                con.close();
                con = null;
            }
        } catch (Exception e)
        {
            con = null;
        }
    }

    /**
     * Builds a fresh Properties on every run, so parameters absent from this result do not carry
     * over; returns false if there is no connection, the query fails or a close fails, and only
     * the true path publishes to datacollHash.
     */
    private boolean collectMeasures()
    {
        String strUrl = "jdbc:oracle:thin:@" + this.strDbHost + ":" + this.strDbPort + ":" + this.strOraSid;
        this.datacoll = new Properties();
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        Vector vecSid = null;
        ArrayList alVersion = new ArrayList();
        // Version lookup happens lazily, on the first collection or after a failed lookup.
        if(versionCheck == false)
            this.version= getVersion();
        System.out.println("version is "+this.version);
        // Servers below 10 get the plain query; 10 and above get the form that also reads the
        // ISDEPRECATED column.
        if(version <10)
        {
            this.strQuery = "SELECT NAME,VALUE FROM V$PARAMETER WHERE NAME IN ("+this.datameasure+")";    
        }
        else
        {
            this.strQuery = "SELECT NAME ,VALUE||DECODE(ISDEPRECATED,'TRUE' ,'') AS VALUE FROM V$PARAMETER WHERE NAME IN ("+this.datameasure+")";    
        }
        System.out.println("query is "+this.strQuery);
       
        String strResult = "";
        
        if(checkOracleVersion)
        {   
            // Expects an Integer major version at index 0 and a "true"/"false" container flag at
            // index 1; e.g. [12, "true"] sets both flags, and [11, "false"] sets neither.
            alVersion = ConnectionManager.checkOracleVersion(entity, this.strDbHost, this.strDbPort, this.strOraSid, this.strUserName, this.strPassword, this.debug);	
            checkOracleVersion = false;
            
            if(alVersion != null && alVersion.size() > 0)
            {
                int dbversion = (Integer) alVersion.get(0) ;
                String strVersion = (String) alVersion.get(1) ;
                if(strVersion.equalsIgnoreCase("true"))
                    isCDB = true;
                if(dbversion >= 12)
                    isOracle12c = true;    
            }
        }
        
        if(isOracle12c && isCDB)
        {       
           con = ConnectionManager.getConnection(entity,strDbHost,strDbPort,strOraSid,strUserName,strPassword,debug);
            System.out.println("connection established");
        }
        // On 12c and later the service-based connection is used, and a container database's SID
        // connection above is closed first. Otherwise the connection goes by SID.
        if(isOracle12c)
        {
            closeCon(con);
            // When detection returned nothing, isOracle12c stays false and the SID-based
            // connection in the else branch is used instead.
            con = ConnectionManager.getOraServiceConn(entity,strDbHost,strDbPort,strOraSid,strUserName,strPassword,debug);
        }
        else
            con = ConnectionManager.getConnection(entity,strDbHost,strDbPort,strOraSid,strUserName,strPassword,debug);
        
        try
        {
            // A missing connection is logged and returns false before the publish step, so
            // computeValues still serves the previous snapshot for this key.
            if (con == null)
            {
                this.configError = true;
               System.out.println("Connection is null ");
                logToErrorFile("INFO", "OraServerInfo_cf Connection Error : ", targetHost);
                return false;
            }
            st = con.createStatement();
            rs = st.executeQuery(this.strQuery);
            ArrayList dataList = new ArrayList();
            String key;
            String value;
            int k=1;
            ResultSetMetaData rsMeta=null;
            boolean flag=false;
            // Each row is stored by parameter name; a NULL value becomes "-" because Properties,
            // being a Hashtable, rejects null values.
            while (rs.next())
            {
                 key = rs.getString(1);
                 value = rs.getString(2);
                 if(value == null)  value = "-";
                 System.out.println("Name is "+key + " Value is "+value); 
                 k++;
               this.datacoll.put(key, value);
            }
        } catch (Exception e)
        {
            // The finally block below still closes the result set, statement and connection after
            // a query error.
            this.configError = true;
            e.printStackTrace();
            return false;
        } finally
        {
            // A close failure returns false from the finally block, which also skips publishing
            // the otherwise complete datacoll.
            try
            {
                if (rs != null)
                {
                    rs.close();
                    rs = null;
                }
                if (st != null)
                {
                    st.close();
                    st = null;
                }
                if (con != null)
                {
                    con.close();
                    con = null;
                }
            } catch (Exception e11)
            {
                e11.printStackTrace();
                return false;
            }

        }
        // published only after the resources were closed successfully
        this.datacollHash.put(index, datacoll);
        return true;
    }

    /**
     * Returns true when the cached data was reused or a fresh collection succeeded, and false only
     * for the caller whose collection failed; other callers get true with the older snapshot.
     */
    public boolean computeValues()
    {
        boolean status = true;
        // This unlocked read is a fast path; check-then-put needs the syncFlag block so two
        // instances with the same key cannot create two different lock vectors.
        Vector v = (Vector) syncH.get(index);
        if (v == null) // Vector has not been inserted

        {
            synchronized (syncFlag)
            {
                v = (Vector) syncH.get(index);
                if (v == null) // still not inserted

                {
                    v = new Vector();
                    syncH.put(index, v);
                }
            }
        }

        if (v != null)// now thread safe 

        {
            // All instances sharing the key serialise here, so at most one runs collectMeasures
            // for that key at a time.
            synchronized (v)
            {
                long curtime = System.currentTimeMillis();
                Long lastAccessTime = null;
                try
                {
                    lastAccessTime = (Long) htLastTime.get(index);
                } catch (Exception ex_LP_htLastTime)
                {
                    ex_LP_htLastTime.printStackTrace();
                }
                long lastAccessTimeMiliSec = 0L;
                if (lastAccessTime != null)
                    lastAccessTimeMiliSec = lastAccessTime.longValue();
                // Collects when at least 90% of measurePeriod has passed, compared in
                // milliseconds; e.g. with 300000 the threshold is 270000, so a call 200 s after
                // the last attempt reuses the cache and one at 280 s collects. With no stored
                // time, the elapsed value is the full clock value and collection always runs.
                if ((curtime - lastAccessTimeMiliSec) >= (0.9 * this.measurePeriod))
                {
                    // The time is recorded before collecting, so a failed collection still waits
                    // out the period before the next attempt.
                    htLastTime.put(index, new Long(curtime));
                    status = collectMeasures();
                }
            }
        } else
        {
            return false;
        }
        // Read after the lock is released and possibly filled by another instance; an empty
        // Properties stands in until a first snapshot is published, so later lookups return null
        // instead of failing on datacoll.
        this.datacoll = (Properties) this.datacollHash.get(index);
        if (this.datacoll == null)
        {
            this.datacoll = new Properties();
        }
        return status;
    }

    /**
     * Treats null, empty, "null" and "none" (any case) as missing and returns "-"; otherwise
     * appends the unit after a space, e.g. ("512", "MB") gives "512 MB", ("NONE", "MB") gives "-"
     * and ("8", null) gives "8".
     */
    public String checkNull(String value, String unit)
    {
        if ((value == null) || ("".equals(value)) || ("null".equalsIgnoreCase(value)) || ("none".equalsIgnoreCase(value)))
        {
            return "-";
        } else
        {
            if (unit != null)
            {
                value = value + " " + unit;
            }
            return value;
        }

    }

    /**
     * Runs one collection directly, bypassing the throttle and per-key locking in computeValues;
     * results appear only through the console output printed during collection.
     */
    public static void main(String args[]) throws Exception
    {
        OraServerBase test = new OraServerBase(args);
        test.collectMeasures();

    }

}
