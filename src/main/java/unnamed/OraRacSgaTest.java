/*
 * Collects memory, cache and parse statistics for each instance of an Oracle cluster and reports
 * thirteen measures per instance. computeMeasures opens one connection and runs a fixed series of
 * gv$ queries. Each result is appended to a list kept per instance key, 'DB0' followed by the
 * instance number, so a value's meaning comes only from its slot position. After the
 * version-dependent target-size step, executeQry appends five more ratios, the target slot is
 * turned into an SGA usage percentage, and a hard parse ratio is appended. Slots 0 to 9 are
 * compared with the lists saved in prevhash by the previous call, so five ratios only get real
 * values from the second call on.
 */
package unnamed;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Built from the parameter strings handed to GenericTest. Each object keeps the previous cycle's
 * lists, so successive calls must go to the same object for the delta-based measures to appear.
 */
public class OraRacSgaTest extends GenericTest {

    private String oraSid ="";
    private String userName = "";
    private String userPasswd ="" ;
    /**
     * Stays true only when a usable servicename was given. It is passed with serviceName to the
     * connection call.
     */
    private boolean service = true;
    private boolean debug = false;
    private String serviceName ="";
    /**
     * Per-instance slot lists from the last complete computeMeasures call, keyed like the working
     * table. It stays empty until the first call finishes, which is why the first call reports -5
     * for the five delta ratios.
     */
    public Hashtable prevhash = new Hashtable();
    /**
     * Starts at -1 and becomes -5 for passive tests in the constructor.
     */
    private double defValue = -1D;
    /**
     * Sums library cache pins and reloads per instance. Like the next four queries, it returns the
     * instance key as the third column, built as 'DB0' joined to inst_id, so instance 2 becomes
     * DB02.
     */
    private String libraryCacheQueryStmt = "SELECT  Sum(pins), Sum(reloads),'DB0'||inst_id from gV$LIBRARYCACHE group by inst_id";
	private String dictCacheQueryStmt = "SELECT  Sum(getmisses), Sum(gets),'DB0'||inst_id  from gV$ROWCACHE group by inst_id" ;
	/**
	 * Logical reads are db block gets plus consistent gets. The three joined copies of gV$SYSSTAT
	 * each pick one statistic for the same instance.
	 */
	private String dbCacheQueryStmt="SELECT  a.value+b.value \"Logical reads\",c.value \"Physical reads\",'DB0'||a.inst_id FROM gV$SYSSTAT A, gV$SYSSTAT B, gV$SYSSTAT C  WHERE a.inst_id=b.inst_id and a.inst_id=c.inst_id and b.inst_id=c.inst_id and A.name='db block gets' and B.name='consistent gets' and C.name='physical reads'";
    /**
     * Returns two rows per instance, one for each sort statistic, and the sort loop pairs them by
     * counting rows.
     */
    private String sortAreaQueryStmt = "SELECT name, value,'DB0'||inst_id FROM gV$SYSSTAT  WHERE name in ('sorts (disk)', 'sorts (memory)')";
    /**
     * Gets the immediate misses and gets of the redo copy latch by joining the two latch views on
     * instance and latch number.
     */
    private String redoLogQueryStmt = "SELECT  immediate_misses,immediate_gets,'DB0'||a.inst_id FROM gV$LATCH a, gV$LATCHNAME b WHERE a.inst_id=b.inst_id and a.latch#=b.latch#  and a.name='redo copy' ";
    /**
     * Returns the size in megabytes of every SGA component larger than zero, with one row per
     * component and instance.
     */
    private String sgaUsageQry = "select component,current_size/1024/1024,'DB0'||inst_id  from gV$SGA_DYNAMIC_COMPONENTS where current_size > 0";
    /**
     * This query and the next three put the instance key first and the value second, which is the
     * column order executeQry reads.
     */
    private String softParseQry = "select a.inst_id,to_char(round(100 * ((a.value - b.value) / a.value ),2)) Soft_Parse_Ratio from (select 'DB0'||inst_id inst_id,value from gv$sysstat where name like 'parse count (total)') a, (select 'DB0'||inst_id inst_id,value from gv$sysstat where name like 'parse count (hard)') b";
    private String executeParseQry = "select a.inst_id,to_char(round(100 - ((a.value / b.value)* 100),2)) Execute_Parse_Ratio from (Select 'DB0'||inst_id inst_id,value from gv$sysstat where name like 'parse count (total)') a,(select 'DB0'||inst_id inst_id,value from gv$sysstat where name like 'execute count') b where a.inst_id=b.inst_id";
    private String cpuPraseElapsedQry = "select a.inst_id,to_char(round((a.value / b.value)* 100,2)) Parse_CPU_to_Elapsed_Ratio from (Select 'DB0'||inst_id inst_id,value from gv$sysstat where name like 'parse time cpu') a, (select 'DB0'||inst_id inst_id,value from gv$sysstat where name like 'parse time elapsed') b where a.inst_id=b.inst_id";
    private String nonparseCpuQry = "select 'DB0'||a.inst_id inst_id,round(100*1-(b.value/a.value),2) Non_parse_Cpu_pct from gv$sysstat a, gv$sysstat b where a.name='CPU used by this session' and b.name='parse time cpu' and a.inst_id=b.inst_id";
    /**
     * Static lock for the one-time loading of fieldSep, shared by all objects of this class.
     */
    private static String fieldSepLock = new String("x");
    /**
     * Separator placed between component name and size in ddHash entries. It is shared by every
     * object, and the empty string means it has not been loaded yet.
     */
    private static String fieldSep = new String("");
    ArrayList sgaUsageList = new ArrayList();
    /**
     * Maps an instance key to a list of component-and-size strings. computeMeasures only adds to
     * it, so entries from successive calls pile up until freeTest replaces the table.
     */
    public Hashtable ddHash = new Hashtable();
    /**
     * Chooses the slot layout read later. When true, the PGA target takes slot 11 and every later
     * value moves up one slot. It is only ever set to true, so it keeps that value for later calls
     * on this object.
     */
    private boolean isAboveOracle10G = false;
    
    public static void main(String[] args) 
    {
        // Runs one collection with the command-line arguments. With prevhash still empty, the five
        // delta ratios come out as -5.
        new OraRacSgaTest(args).computeMeasures(new Hashtable());
    }

    public OraRacSgaTest(String[] args)
    {
        super(args);
        // Thirteen matches the number of values computeMeasures adds for each instance.
        setMeasureCount(13);
        isDynamicInfoTest = true;
     
        oraSid = getValueForParam("orasid");
        
        userName = getValueForParam("username");
        // The parameter user is the fallback when username is absent.
        if(userName == null)
        	userName = getValueForParam("user");
        
     	userPasswd = getValueForParam("password");
     	
        serviceName = getValueForParam("servicename");
        // Only true or yes, in any letter case, turns debugging on. Any other value leaves it
        // false.
        String debugTmp = getValueForParam("debug");
        if(debugTmp == null) debug = false ;
    	if(debugTmp != null && (debugTmp.equalsIgnoreCase("true") || debugTmp.equalsIgnoreCase("yes")) ) debug = true ;
        
        // sid is the fallback when orasid is absent.
        if(oraSid == null)
    		oraSid = getValueForParam("sid") ;
        
        // The literals NULL and none, in any letter case, count as absent, just like null and the
        // empty string.
        if(userName == null || userName.equalsIgnoreCase("NULL") || userName.equalsIgnoreCase("none") || userName.length()==0 ) userName = "" ;
		if(oraSid == null || oraSid.equalsIgnoreCase("NULL") || oraSid.equalsIgnoreCase("none") || oraSid.length()==0) oraSid = "" ;
		if(userPasswd == null || userPasswd.equalsIgnoreCase("NULL") || userPasswd.equalsIgnoreCase("none") || userPasswd.length()==0) userPasswd = "" ;
        // serviceName itself is left as given; only the flag records that it cannot be used.
        if(serviceName == null || serviceName.equalsIgnoreCase("NULL") || serviceName.equalsIgnoreCase("none") || serviceName.length()==0) service = false ;
       
        isDynamicInfoTest = true;
        // Passive tests use -5 as the default value instead of -1.
        if(isPassive)
            defValue = -5D;
        
        // The unlocked test skips the lock once the separator is loaded. The second test inside
        // the lock stops two constructors that raced past the first test from loading it twice.
        if(fieldSep.length() == 0)
        {
            synchronized(fieldSepLock)
            {
                if(fieldSep.length() == 0)
                {
                	// If this returns an empty string, the next constructor tries again, because
                	// the check is on length.
                	fieldSep = new EgTesterInfo("agent").getDDSeparator1();
                }
            }
        }
        //agentless is a special case, so enable agentless dd testing in this case.
		needAgentlessDD = true;
    }
    
    
    /**
     * Runs every query on one connection, fills one list per instance, derives the ratios and
     * reports them through addNewMeasure. An exception stops the cycle where it happens and
     * prevhash is not replaced, so the next call still compares against the last complete cycle.
     */
    @Override
    public void computeMeasures(Hashtable ddhash)
    {
        double sortsMemory = 0.0D;
		double sortsDisk = 0.0D;
		double sgaTotal = 0.0D;
		double defaultMeasure1 = -5D;
        double defaultMeasure2 = -5D;
        double defaultMeasure3 = -5D;
        double defaultMeasure4 = -5D;
        double defaultMeasure5 = -5D;
        double defaultMeasure6 = -5D;
        double defaultMeasure7 = -5D;
        double defaultMeasure8 = -5D;
        // Working table from instance key to its slot list. What each slot means depends only on
        // the order in which the queries below append to it.
        Hashtable hashtable = new Hashtable();
        String instId = null;
        
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
       
        try
        {
        	System.out.println("OraRacSgaTest before getting connection" + " targetHost:"+this.targetHost+" CurrentTime:"+new Date() );
            // In the normal path the connection is closed after the last query and again by
            // closeConn in finally.
            conn = ConnectionManager.getOraClstrConn(entity, this.targetHost, this.portNo, oraSid, service, serviceName, userName, userPasswd, debug);
         
            if (conn == null)
            {
            	System.out.println("Connection is null " + "OraRacSgaTest" + " targetHost:"+this.targetHost+" CurrentTime:"+new Date() );
                // Returning here still runs the finally block, whose close helpers skip the null
                // references.
                return;
            }else
            {
            	System.out.println("OraRacSgaTest connection established" + " targetHost:"+this.targetHost+" CurrentTime:"+new Date() );
            }
            
            stmt = conn.createStatement();
            System.out.println("OraRacSgaTest statement is created" + " targetHost:"+this.targetHost+" CurrentTime:"+new Date());
            System.out.println("OraRacSgaTest before executing librarayCachequery" + " targetHost:"+this.targetHost+" CurrentTime:"+new Date());
            rs = stmt.executeQuery(libraryCacheQueryStmt);
            System.out.println("OraRacSgaTest after executing librarayCachequery" + " targetHost:"+this.targetHost+" CurrentTime:"+new Date());
            // The update part of the for statement stores the list back after each row. The query
            // groups by inst_id, so each instance gets one row, with pins in slot 0 and reloads in
            // slot 1.
            for (ArrayList instList; rs.next();hashtable.put(instId,instList))
            {
            	instList = new ArrayList();
            	double pins = 0.0D;
                double reloads = 0.0D;
                instId = "";
                pins = rs.getDouble(1);
                reloads = rs.getDouble(2);
                instId = rs.getString(3);
                // The list made above is replaced by any list already stored for this instance, so
                // a repeated key appends rather than overwrites.
                instList = (ArrayList)hashtable.get(instId);
                
                if(instList == null)
                {
                	instList = new ArrayList();
                    instList.add(new Double(pins));
                    instList.add(new Double(reloads));
                }else
                {
                	instList.add(new Double(pins));
                	instList.add(new Double(reloads));
                }
            }
            rs.close();
            rs = null;
            System.out.println("OraRacSgaTest before executing dictCacheQuery" + " targetHost:"+this.targetHost+" CurrentTime:"+new Date() );
            rs = stmt.executeQuery(dictCacheQueryStmt);
            System.out.println("OraRacSgaTest after executing dictCacheQuery" + " targetHost:"+this.targetHost+" CurrentTime:"+new Date());
            // Dictionary cache misses go to slot 2 and gets to slot 3.
            for (ArrayList instList ;rs.next();hashtable.put(instId,instList))
            { 
            	instList = new ArrayList();
            	instId = "";
                double getMisses = 0.0D;
                double gets = 0.0D;
                
                getMisses = rs.getDouble(1);
                gets = rs.getDouble(2);
                instId = rs.getString(3);
                
                instList = (ArrayList)hashtable.get(instId);
                if(instList == null)
                {
                    instList = new ArrayList();
                    instList.add(new Double(getMisses));
                    instList.add(new Double(gets));
                    
                } else
                {
                    instList.add(new Double(getMisses));
                    instList.add(new Double(gets));
                }
            }
            rs.close();
            rs = null;
            System.out.println("OraRacSgaTest before executing dbCacheQuery" + " targetHost:"+this.targetHost+" CurrentTime:"+new Date());
            rs = stmt.executeQuery(dbCacheQueryStmt);
            System.out.println("OraRacSgaTest after executing dbCacheQuery" + " targetHost:"+this.targetHost+" CurrentTime:"+new Date());
            // Logical reads go to slot 4 and physical reads to slot 5.
            for (ArrayList instList;rs.next(); hashtable.put(instId,instList))
            {
            	instList = new ArrayList();
            	instId = "";
                double logicalReads = 0.0D;
                double physicalReads = 0.0D;
                
                logicalReads = rs.getDouble(1);
                physicalReads = rs.getDouble(2);
                instId = rs.getString(3);
                
                instList = (ArrayList)hashtable.get(instId);
                if(instList == null)
                {
                    instList = new ArrayList();
                    instList.add(new Double(logicalReads));
                    instList.add(new Double(physicalReads));
                }else
                {
                	instList.add(new Double(logicalReads));
                	instList.add(new Double(physicalReads));
                }
            }
            rs.close();
            rs = null;
            System.out.println("OraRacSgaTest before executing sortAreaQuery" + " targetHost:"+this.targetHost+" CurrentTime:"+new Date() );
            rs = stmt.executeQuery(sortAreaQueryStmt);
            System.out.println("OraRacSgaTest after executing sortAreaQuery" + " targetHost:"+this.targetHost+" CurrentTime:"+new Date() );
            // i counts the rows of the current pair. sortsMemory and sortsDisk keep their values
            // from one pair to the next.
            int i = 0;
            ArrayList sortList = null;
            for ( ;rs.next();)
            {
            	i++;
                // Each row sets only the variable that matches its name, so the order of the two
                // rows within a pair does not matter.
                if(rs.getString(1).equalsIgnoreCase("sorts (memory)"))
                	sortsMemory = rs.getDouble(2);
                else if(rs.getString(1).equalsIgnoreCase("sorts (disk)"))
                	sortsDisk = rs.getDouble(2);
                
                instId = "";
                // A pair is filed under the instance key of its second row, with memory sorts in
                // slot 6 and disk sorts in slot 7.
                instId = rs.getString(3);
                // the memory and disk rows are stored together after every second row
                if(i == 2)
                {
                	sortList = (ArrayList)hashtable.get(instId);
                    if(sortList == null)
                    {
                    	sortList = new ArrayList();
                        sortList.add(new Double(sortsMemory));
                        sortList.add(new Double(sortsDisk));
                        
                        hashtable.put(instId, sortList);
                    } else
                    {
                        sortList.add(new Double(sortsMemory));
                        sortList.add(new Double(sortsDisk));
                        hashtable.put(instId, sortList);
                    }
                    i = 0;
                    sortList = null;
                }
            }
            rs.close();
            rs = null;
            System.out.println("OraRacSgaTest before executing redoLogQuery" + " targetHost:"+this.targetHost+" CurrentTime:"+new Date() );
            rs = stmt.executeQuery(redoLogQueryStmt);
            System.out.println("OraRacSgaTest after executing redoLogQuery" + " targetHost:"+this.targetHost+" CurrentTime:"+new Date() );
            // Redo copy latch immediate misses go to slot 8 and immediate gets to slot 9.
            for (ArrayList instList;rs.next(); hashtable.put(instId,instList))
            {
            	instList = new ArrayList();
                double immediateMisses = 0.0D;
                double immediateGets = 0.0D;
                instId = "";
                immediateMisses = rs.getDouble(1);
                immediateGets = rs.getDouble(2);
                instId = rs.getString(3);
                
                instList = (ArrayList)hashtable.get(instId);
                if(instList == null)
                {
                	instList = new ArrayList();
                    instList.add(new Double(immediateMisses));
                    instList.add(new Double(immediateGets));
                }else
                {
                	instList.add(new Double(immediateMisses));
                	instList.add(new Double(immediateGets));
                }
            }
            rs.close();
            rs = null;
            rs = stmt.executeQuery(sgaUsageQry);
            // The component sizes are summed per instance, whatever their count and row order,
            // and each total is stored in slot 10 of its instance after the last row.
            Hashtable sgaTotals = new Hashtable();
            while(rs.next())
            {
                String component = rs.getString(1);
                // The size is read as text so the same string can go into the ddHash entry.
                // stringToDouble turns it into the number added to the total, giving -5 when it
                // does not parse.
                String sizeMb = rs.getString(2);
                
                instId = "";
                instId = rs.getString(3);
                
                Double instTotal = (Double)sgaTotals.get(instId);
                sgaTotal = (instTotal == null ? 0.0D : instTotal.doubleValue()) + stringToDouble(sizeMb);
                sgaTotals.put(instId, new Double(sgaTotal));
                
                // Example: a component named buffer cache with size 512 is stored as buffer cache,
                // then fieldSep, then 512.
                String ddEntry = component + fieldSep + sizeMb;
                
                ArrayList ddList;
                if(ddHash.containsKey(instId)){
                	ddList = (ArrayList)ddHash.get(instId);
                	ddList.add(ddEntry);
                	ddHash.put(instId, ddList);
                	
                }
                else
                {
                    ddList = new ArrayList();
                    ddList.add(ddEntry);
                    ddHash.put(instId, ddList);
                }
            }
            rs.close();
            // Hashtable key order is unspecified, but each instance is visited once and gets
            // exactly one total appended, so the order does not matter here.
            for (Enumeration totals = sgaTotals.keys(); totals.hasMoreElements();)
            {
                instId = (String)totals.nextElement();
                ArrayList instList = (ArrayList)hashtable.get(instId);
                if(instList == null)
                {
                    instList = new ArrayList();
                    hashtable.put(instId, instList);
                }
                instList.add(sgaTotals.get(instId));
            }
            
            // Reads v$instance rather than the gv view, so this is the version of the instance
            // this connection reached.
            String versionQuery = "select version from v$instance";
            rs = null;
            String version = "";
            rs = stmt.executeQuery(versionQuery);
            // The update part copies the column after each successful next, so the last row wins,
            // and an empty result leaves version as the empty string.
            for(; rs.next(); version = rs.getString(1));
            rs.close();
            double pgaTargetSize = 0.0D;
            String bufferNowaitsQry;
            String targetSizeQry;
            // The version chooses the queries. Versions 8 and 9 use the system event view and
            // sga_max_size, 10 uses sga_target, and anything else, including an empty version,
            // uses memory_target and also fetches the PGA target. Example: 19.3 fails all three
            // prefix tests and takes the memory_target branch.
            if(!version.startsWith("9.") && !version.startsWith("8.")){
            	if(version.startsWith("10.")){
            		targetSizeQry = "select 'DB0'||inst_id,VALUE/1024/1024 SGA_target_SIZE_MB from gV$parameter where name='sga_target'";
	            	bufferNowaitsQry = "select 'DB0'||inst_id,round(100*(1-(buffer_busy_wait/(db_block_gets+consistent_gets)))) buffer_nowaits from gV$BUFFER_POOL_STATISTICS";
            	}else{
            		isAboveOracle10G = true;
            		bufferNowaitsQry = "select 'DB0'||inst_id ,round(100*(1-(buffer_busy_wait/(db_block_gets+consistent_gets)))) buffer_nowaits from gV$BUFFER_POOL_STATISTICS";
	            	targetSizeQry = "select 'DB0'||inst_id ,VALUE/1024/1024 memory_target_SIZE_MB from gV$parameter where name='memory_target'";
	            	
	            	// The PGA target is appended before the target-size query runs, which is why
	            	// that later value lands in slot 12 on this branch.
	            	rs = stmt.executeQuery("select 'DB0'||inst_id ,value/1024/1024 pga_target_size_mb  from gV$parameter where name='pga_aggregate_target'");
	            	while(rs.next())
	            	{
	            		instId = rs.getString(1);
                    	pgaTargetSize = rs.getDouble(2);
	                    ArrayList instList = (ArrayList)hashtable.get(instId);
	                    if(instList == null)
	                    {
	                    	instList = new ArrayList();
	                        instList.add(new Double(pgaTargetSize));
	                        hashtable.put(instId, instList);
	                    } else
	                    {
	                        instList.add(new Double(pgaTargetSize));
	                        hashtable.put(instId, instList);
	                    }
	            	}
	            	rs.close();
            	}
            }else{
				bufferNowaitsQry = "select 'DB0'||a.inst_id inst_id, round(100*(1-(a.total_waits/(b.value+c.value)))) buffer_nowaits from gv$system_event a, gv$sysstat b, gv$sysstat c where a.event='buffer busy waits' and b.name='db block gets' and c.name='consistent gets' and a.inst_id=b.inst_id and b.inst_id=c.inst_id";
				targetSizeQry = "select 'DB0'||inst_id ,VALUE/1024/1024 SGA_MAX_SIZE_MB from gV$parameter where name='sga_max_size'";
            }
            // The target size in megabytes goes to slot 11, or to slot 12 after the PGA target. It
            // is read as text and converted with stringToDouble, so a value that does not parse
            // becomes -5.
            rs = stmt.executeQuery(targetSizeQry);
            ArrayList existingList;
            ArrayList newList = new ArrayList();
            while(rs.next()){
            	existingList = null;
            	instId = rs.getString(1);
            	double sizeValue = stringToDouble(rs.getString(2));
            	existingList = (ArrayList)hashtable.get(instId);
            	if(existingList == null)
            	{
            		// newList serves one new instance only and is replaced straight after, so two
            		// new instances never share a list.
            		newList.add(new Double(sizeValue));
            		hashtable.put(instId, newList);
            		newList = new ArrayList();
            		existingList = null;
            	}
            	else
            	{
            		existingList.add(new Double(sizeValue));
            		hashtable.put(instId, existingList);
            	}
            }
            rs.close();
            existingList = null;
            newList = null;
            // executeQry changes and returns the table it is given, so hashtable1 to hashTable5
            // are all the same object. The five calls append buffer nowaits, soft parse, execute
            // parse, parse CPU to elapsed and non-parse CPU in that order. They fill slots 12 to
            // 16, or 13 to 17 when the PGA slot is present.
            Hashtable hashtable1 = executeQry(conn, bufferNowaitsQry, hashtable);
            Hashtable hashtable2 = executeQry(conn, softParseQry, hashtable1);
            Hashtable hashtable3 = executeQry(conn, executeParseQry, hashtable2);
            Hashtable hashTable4 = executeQry(conn, cpuPraseElapsedQry, hashtable3);
            
            Hashtable hashTable5 = executeQry(conn, nonparseCpuQry, hashTable4);
            String instKey;
            ArrayList instList;
            // The update part puts the edited list back under its own key. This only replaces a
            // value with the same list and adds no keys.
            for (Enumeration enumeration = hashTable5.keys(); enumeration.hasMoreElements(); hashTable5.put(instKey, instList))
            {
               
            	instKey = (String)enumeration.nextElement();
                
                instList = (ArrayList)hashTable5.get(instKey);
                // Slot 10 holds the summed SGA component size from the component query.
                double usedSgaMb = ((Double)instList.get(10)).doubleValue();
                double targetMb;
                double softParseRatio;
                // The soft parse ratio read here decides the hard parse value appended next.
                // Example: 97.5 gives 2.5, while zero, a negative value or the -5 failure value
                // gives -5. The appended value lands in slot 18, or in slot 17 without the PGA
                // slot.
                if(isAboveOracle10G)
                {
                	pgaTargetSize = ((Double)instList.get(11)).doubleValue();
                	targetMb = ((Double)instList.get(12)).doubleValue();
                	softParseRatio = ((Double)instList.get(14)).doubleValue();                    
                }else{
                	targetMb = ((Double)instList.get(11)).doubleValue();
                    softParseRatio = ((Double)instList.get(13)).doubleValue();
                }
                // appended value is the hard parse ratio
                if(softParseRatio > 0D)
                    instList.add(new Double(100D - softParseRatio));
                else
                    instList.add(new Double(-5D));
                // Only versions beginning with 11. or 12. subtract the PGA target. Any other
                // version keeps the full target.
                if(version.startsWith("11.") || version.startsWith("12."))
                {
                	// memory_target also covers the PGA
                	targetMb -= pgaTargetSize;
                }
                // Example: 1500 MB used against a memory_target of 4096 MB with a 1024 MB PGA
                // target on version 12 gives 1500 / 3072 * 100, about 48.8. A target of zero or
                // less, including -5 from stringToDouble, gives -5.
                double sgaUsagePct;
                if(targetMb > 0D)
                    sgaUsagePct = (usedSgaMb / targetMb) * 100D;
                else
                    sgaUsagePct = -5D;
                // the target size is replaced by the usage percentage
                if(isAboveOracle10G)
                {
                	instList.set(12, new Double(sgaUsagePct));
                }else{
                	instList.set(11, new Double(sgaUsagePct));
                }
            }

            // Closes the resources in the normal path. The finally block runs the close helpers
            // again on the same references.
            rs.close();
            stmt.close();
            conn.close();
            String instName = null;
            if(hashTable5 != null)
            {
                double sgaUsagePct ;
                double parseCpuToElapsed ;
                double bufferNowaits ;
                double hardParseRatio ;
                double softParseRatio ;
                double nonParseCpu ;
                double executeParseRatio ;
                double usedSgaMb ;
                
                ArrayList measures = new ArrayList();
                ArrayList instValues ;
                ArrayList prevList ;
                ArrayList currList ;
                // Each instance is reported separately under its own key, for example DB01.
                for(Enumeration enumeration = hashTable5.keys(); enumeration.hasMoreElements();)
                {
                    instName = (String)enumeration.nextElement();
                    measures = new ArrayList();

                    instValues = (ArrayList)hashTable5.get(instName);
                    
                    // Same layout as above: the seven derived values start at slot 11, or at slot
                    // 12 when the PGA target occupies slot 11.
                    usedSgaMb =  ((Double)instValues.get(10)).doubleValue();
                    if(isAboveOracle10G)
                    {
                        sgaUsagePct = ((Double)instValues.get(12)).doubleValue();
                        
                        bufferNowaits = ((Double)instValues.get(13)).doubleValue();
                        
                        softParseRatio = ((Double)instValues.get(14)).doubleValue();
                        
                        executeParseRatio = ((Double)instValues.get(15)).doubleValue();
                        
                        parseCpuToElapsed = ((Double)instValues.get(16)).doubleValue();
                        
                        nonParseCpu = ((Double)instValues.get(17)).doubleValue();
                        
                        hardParseRatio = ((Double)instValues.get(18)).doubleValue();
                    
                    }else{
                        sgaUsagePct = ((Double)instValues.get(11)).doubleValue();
                        
                        bufferNowaits = ((Double)instValues.get(12)).doubleValue();
                        
                        softParseRatio = ((Double)instValues.get(13)).doubleValue();
                        
                        executeParseRatio = ((Double)instValues.get(14)).doubleValue();
                        
                        parseCpuToElapsed = ((Double)instValues.get(15)).doubleValue();
                        
                        nonParseCpu = ((Double)instValues.get(16)).doubleValue();
                        
                        hardParseRatio = ((Double)instValues.get(17)).doubleValue();
                    }
                    // The delta ratios need the previous cycle's lists. The first call on this
                    // object takes the else branch instead.
                    if(prevhash != null && prevhash.size() > 0)
                    {
                        prevList = (ArrayList)prevhash.get(instName);

                        currList = (ArrayList)hashTable5.get(instName);
                        // An instance that appears now but was absent from the previous cycle
                        // falls through both branches and gets no measures on this call.
                        if(prevList != null && currList != null)
                        {
                            // Slots 0 to 9 are cumulative counters, so the differences below
                            // measure activity between the two calls.
                            double currPins = ((Double)currList.get(0)).doubleValue();
                            
                            double currReloads = ((Double)currList.get(1)).doubleValue();
                            
                            double currGetMisses = ((Double)currList.get(2)).doubleValue();
                            
                            double currGets = ((Double)currList.get(3)).doubleValue();
                            
                            double currLogicalReads = ((Double)currList.get(4)).doubleValue();
                           
                            double currPhysicalReads = ((Double)currList.get(5)).doubleValue();
                           
                            double currSortsMemory = ((Double)currList.get(6)).doubleValue();
                            
                            double currSortsDisk = ((Double)currList.get(7)).doubleValue();
                            
                            double currRedoMisses = ((Double)currList.get(8)).doubleValue();
                            
                            double currRedoGets = ((Double)currList.get(9)).doubleValue();
                            
                            double prevPins = ((Double)prevList.get(0)).doubleValue();
                            
                            double prevReloads = ((Double)prevList.get(1)).doubleValue();
                            
                            double prevGetMisses = ((Double)prevList.get(2)).doubleValue();
                            double prevGets = ((Double)prevList.get(3)).doubleValue();
                            double prevLogicalReads = ((Double)prevList.get(4)).doubleValue();
                            double prevPhysicalReads = ((Double)prevList.get(5)).doubleValue();
                            double prevSortsMemory = ((Double)prevList.get(6)).doubleValue();
                            double prevSortsDisk = ((Double)prevList.get(7)).doubleValue();
                            double prevRedoMisses = ((Double)prevList.get(8)).doubleValue();
                            double prevRedoGets = ((Double)prevList.get(9)).doubleValue();
                          
                            double pinsDiff = currPins - prevPins;
                            double reloadsDiff = currReloads - prevReloads;
                            double getMissesDiff = currGetMisses - prevGetMisses;
                            double getsDiff = currGets - prevGets;
                            double logicalReadsDiff = currLogicalReads - prevLogicalReads;
                            double physicalReadsDiff = currPhysicalReads - prevPhysicalReads;
                            double sortsMemoryDiff = currSortsMemory - prevSortsMemory;
                            double sortsDiskDiff = currSortsDisk - prevSortsDisk;
                            double redoMissesDiff = currRedoMisses - prevRedoMisses;
                            double redoGetsDiff = currRedoGets - prevRedoGets;
                            double libraryHit;
                            double dictionaryHit;
                            double dbCacheHit;
                            double diskSortPct;
                            double redoMissPct;
                            libraryHit = dictionaryHit = dbCacheHit = diskSortPct = redoMissPct = -1D;

                            // Example: pins up 10000 and reloads up 50 gives 100 * (1 - 0.005) =
                            // 99.5. No new reloads, or no new pins, counts as a full 100. The
                            // clamp below keeps the result at 0 or above when reloads outgrow
                            // pins.
                            if(pinsDiff > 0D && reloadsDiff > 0D)
                                libraryHit = 100D * (1.0D - reloadsDiff / pinsDiff);
                            else
                                libraryHit = 100D;
                            if(libraryHit < 0D)
                                libraryHit = 0D;

                            // Same rule for the dictionary cache: 40 misses in 8000 gets gives 100
                            // * (1 - 0.005) = 99.5.
                            if(getsDiff > 0D && getMissesDiff > 0D)
                                dictionaryHit = 100D * (1.0D - getMissesDiff / getsDiff);
                            else
                                dictionaryHit = 100D;
                            if(dictionaryHit < 0D)
                                dictionaryHit = 0D;

                            // Example: 200000 logical and 10000 physical reads give 100 * (1 -
                            // 0.05) = 95. No physical reads in the interval counts as 100.
                            if(logicalReadsDiff > 0D && physicalReadsDiff > 0D)
                                dbCacheHit = 100D * (1.0D - physicalReadsDiff / logicalReadsDiff);
                            else
                                dbCacheHit = 100D;
                            if(dbCacheHit < 0D)
                                dbCacheHit = 0D;

                            // Example: 5 disk and 995 memory sorts give 100 * 5 / 1000 = 0.5. If
                            // either difference is zero or less, the value is 0 rather than 100.
                            if(sortsMemoryDiff > 0D && sortsDiskDiff > 0D)
                                diskSortPct = 100D * (sortsDiskDiff / (sortsDiskDiff + sortsMemoryDiff));
                            else
                                diskSortPct = 0D;
                            if(diskSortPct < 0D)
                                diskSortPct = 0D;

                            // Example: 3 misses in 1000 immediate gets give 0.3. No new misses or
                            // no new gets gives 0.
                            if(redoGetsDiff > 0D && redoMissesDiff > 0D)
                                redoMissPct = 100D * (redoMissesDiff / redoGetsDiff);
                            else
                                redoMissPct = 0D;
                            if(redoMissPct < 0D)
                                redoMissPct = 0D;
                           
                           // The thirteen values go in the same order as in the else branch below:
                           // the five delta ratios first, then the values read from the slots.
                           measures.add(new Double(libraryHit));
                           
                           measures.add(new Double(dictionaryHit));
                           
                           measures.add(new Double(dbCacheHit));
                           
                           measures.add(new Double(redoMissPct));
                           
                           measures.add(new Double(diskSortPct));
                           
                           measures.add(new Double(usedSgaMb));
                           
                           measures.add(new Double(bufferNowaits));
                           
                           measures.add(new Double(softParseRatio));
                           
                           measures.add(new Double(executeParseRatio));
                           
                           measures.add(new Double(parseCpuToElapsed));
                           measures.add(new Double(nonParseCpu));
                           measures.add(new Double(hardParseRatio));
                           measures.add(new Double(sgaUsagePct));
                          
                           addNewMeasure(instName, measures);
                        }
                    } else
                    {

                        // First call: the five delta ratios are -5, while the other eight values
                        // are reported as read.
                        measures.add(new Double(-5D));
                        
                        measures.add(new Double(-5D));
                        
                        measures.add(new Double(-5D));
                        
                        measures.add(new Double(-5D));
                        
                        measures.add(new Double(-5D));
                        
                        measures.add(new Double(usedSgaMb));
                        
                        measures.add(new Double(bufferNowaits));
                        
                        measures.add(new Double(softParseRatio));
                        
                        measures.add(new Double(executeParseRatio));
                        
                        measures.add(new Double(parseCpuToElapsed));
                        
                        measures.add(new Double(nonParseCpu));
                        
                        measures.add(new Double(hardParseRatio));
                        
                        measures.add(new Double(sgaUsagePct));
                        
                        addNewMeasure(instName, measures);
                    }
                }
                // Hashtable.clone copies the table but not the lists in it. Each call builds new
                // lists, so the saved lists keep this cycle's values. This line runs only when
                // nothing failed before it.
                prevhash = (Hashtable)hashTable5.clone();
                
            }
        }
        catch(Exception exception)
        {
            // Resources may still be open here. conn may be null, and the empty catch absorbs that
            // as well as a failed close.
            exception.printStackTrace();
            try {
                conn.close();
            } catch (Exception e) {
            }
        }
        finally
        {
            try
            {
                // The helpers skip nulls and swallow their own errors, so a failure while closing
                // one still lets the others run.
                closeRs(rs);
                closeStmt(stmt);
                closeConn(conn);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Appends one value per row to the list under its instance key, changing and returning the
     * table it was given. With no connection it returns the table unchanged. When the query fails,
     * the table keeps whatever rows were added before the failure, and every other list gets -5 in
     * this query's slot, so the later slots keep their places.
     */
    private Hashtable executeQry(Connection conn, String sql, Hashtable hashtable)
    {
        ResultSet resultset = null;
        Statement statement = null;
        double value = -5D;
        ArrayList arraylist = null;
        // Collects the keys that returned a row. On failure it decides which lists get the -5
        // placeholder.
        ArrayList answered = new ArrayList();
        String key;
        try
        {
            if(conn == null)
            {
                System.out.println("OraRacSgaTest Connection is null" + " targetHost:"+this.targetHost+" CurrentTime:"+new Date());
                logToErrorFile("[OraRacSgaTest] executeQry method ", "conn is null ", "TargetHost:" + this.targetHost);
                return hashtable;
            }
            statement = conn.createStatement();
            resultset = statement.executeQuery(sql);
            while(resultset.next()) 
            {
            	key = resultset.getString(1);
                // Trimmed before lookup, so surrounding spaces in the returned key do not create a
                // separate instance entry.
                key = key.trim();
                value = resultset.getDouble(2);
                answered.add(key);
                arraylist = new ArrayList();
                arraylist = (ArrayList)hashtable.get(key);
                // A key not yet in the table gets a new one-value list. An existing list gets the
                // value at its next free slot.
                if(arraylist == null)
                {
                	arraylist = new ArrayList();
                    arraylist.add(new Double(value));
                    hashtable.put(key, arraylist);
                }else
                {
                    arraylist.add(new Double(value));
                    hashtable.put(key, arraylist);
                }
            }
           
        }
        catch(Exception exception)
        {
            logToErrorFile("Error :", " OraRacSgaTest execute query : " , exception.toString());
            exception.printStackTrace();
            // Example: if DB01 answered and DB02 had not when the query failed, only DB02 gets -5,
            // so both lists grow by one.
            for (Enumeration keys = hashtable.keys(); keys.hasMoreElements();)
            {
                key = (String)keys.nextElement();
                if(!answered.contains(key))
                    ((ArrayList)hashtable.get(key)).add(new Double(-5D));
            }
            return hashtable;
        }
        finally
        {
        	// Runs after the early return for a null connection too, when both references are
        	// still null.
        	closeRs(resultset);
        	closeStmt(statement);
        }
        return hashtable;
    }

	
    @Override
    public void freeTest()
    {
    	// Drops the collected component entries. prevhash is kept, so the delta ratios carry on
    	// across this call.
    	ddHash= new Hashtable();
    }
    
    /**
     * Any parse failure, including a null argument, gives -5, the same value used elsewhere for
     * unavailable measures.
     */
    public double stringToDouble(String s)
    {
        double d = -5D;
        try
        {
            d = Double.parseDouble(s);
        }
        catch(Exception exception)
        {
            d = -5D;
        }
        return d;
    }
    
    /**
     * Errors from close are ignored without printing, unlike the statement and connection helpers.
     */
    private void closeRs(ResultSet rs)
	{
		if(rs != null)
		{
			try
			{
				rs.close();
				rs=null;
			}catch(Exception e)
			{
			}
		}
	}
		
	/**
	 * Catches Throwable as well, so even a serious error from close is only printed and never
	 * stops the finally block.
	 */
	private void closeStmt(Statement stmt)
	{	
		try{
			if(stmt != null)
			{
				stmt.close();
				stmt=null;
			}
		}catch(Exception e)
		{
            e.printStackTrace();
		}
		catch(Throwable e)
		{
            e.printStackTrace();
		}
	}
	
	/**
	 * Called from finally, possibly on a connection the normal path has already closed. Like
	 * closeStmt, it only prints any failure.
	 */
	private void closeConn(Connection conn)
	{
		try{
			if(conn != null)
			{
				conn.close();
				conn=null;
			}
		}catch(Exception e)
		{
            e.printStackTrace();
		}
		catch(Throwable e)
		{
            e.printStackTrace();
		}
	}

}
