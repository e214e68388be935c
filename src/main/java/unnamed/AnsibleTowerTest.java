/*
 * Polls an Ansible Tower REST API for one monitoring cycle and turns its dashboard summary into
 * twelve numeric measures plus lists of '~!~'-separated detail records. The constructor builds the
 * console base URL and the Basic token once. getAnsibleTowerDashboardDetails then reads
 * /api/v2/dashboard/ and follows the URLs it returns for credentials, inventories, failed
 * inventory syncs, projects, hosts and jobs, each through getAnsibleDetails, which opens a fresh
 * client via connectRESTWebService for every request. Job measures are deltas against the previous
 * poll, kept in three instance lists that freeTest does not reset. A missing dashboard section, or
 * a failed request for projects, hosts or job pages, ends the cycle with an empty measure list, so
 * nothing is reported for it.
 */
package unnamed;

import com.eg.EgInstallInfo;
import com.sun.jersey.core.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AnsibleTowerTest extends GenericTest {
    private boolean isSsl = false;
    private String user = "";
    private String password = "";
    private String consoleURL = "";
    private String host = "";
    private String targetHost = "";
    /**
     * Basic authorization token, the Base64 of 'user:password', built once in the constructor and
     * sent as a header on every request.
     */
    private String encodedAuth = "";
    /**
     * Replaced on every request by connectRESTWebService, which shuts the previous one down. The
     * finally block of getAnsibleTowerDashboardDetails shuts down the last one.
     */
    private DefaultHttpClient client = null;
    /**
     * Static, so one formatter instance is shared by every test object in the JVM.
     */
    private static com.eg.EgDateInfo dateInfo = new com.eg.EgDateInfo();
    /**
     * Detail records for the current cycle, each a '~!~'-joined string. Most of these lists are
     * appended to during a cycle (projectdd and failedprojectdd are replaced instead), and only
     * freeTest empties them.
     */
    public ArrayList successHostdd = new ArrayList();
    public ArrayList failedHostdd = new ArrayList();
    public ArrayList successjobdd = new ArrayList();
    public ArrayList failedjobdd = new ArrayList();
    public ArrayList inventorydd = new ArrayList();
    public ArrayList failedinvntrySyncdd = new ArrayList();
    public ArrayList projectdd = new ArrayList();
    public ArrayList failedprojectdd = new ArrayList();
    public ArrayList credentialsdd = new ArrayList();
    /**
     * Dashboard job total and failed count from the last poll, stored as two Doubles in that
     * order. A size of 2 marks that a previous poll exists.
     */
    private ArrayList prevMeasList = new ArrayList();
    /**
     * One Double: the number of successful-job records fetched on the last poll that found any. It
     * stays empty until then.
     */
    private ArrayList prevSuccessList = new ArrayList();
    /**
     * One Double: the number of failed-job records fetched on the last failed-job fetch. It stays
     * empty before the first one.
     */
    private ArrayList prevFailedlist = new ArrayList();

    public static void main(String[] args) {
        // Runs one collection cycle. With no previous poll, job counts are baselines only.
        new AnsibleTowerTest(args).computeMeasures(new Hashtable());
    }

    public AnsibleTowerTest(String[] args) {
        super(args);
        setMeasureCount(measureCount);
        isDynamicInfoTest = true;
        needAgentlessDD = true;

        try {

            String userValue = getValueForParam("username");
            String passValue = getValueForParam("password");
            host = getValueForParam("host");
            targetHost = getValueForParam("trgtHost");
            String sslCheck = getValueForParam("ssl");

            // Blank or missing values keep the empty default, and the token is still built. For
            // example, user 'admin' with no password encodes 'admin:'.
            if (userValue != null && userValue.trim().length() > 0) {
                user = userValue.trim();
            }

            if (passValue != null && passValue.trim().length() > 0) {
                password = passValue.trim();
            }

            String userPass = user + ':' + password;
            encodedAuth = new String(Base64.encode(userPass));

            // Only 'true' or 'yes', in any letter case, turn TLS on. Anything else, including a
            // missing parameter, means plain http.
            if (sslCheck != null && (sslCheck.equalsIgnoreCase("true") || sslCheck.equalsIgnoreCase("yes"))) {
                isSsl = true;
            } else {
                isSsl = false;
            }

            // consoleURL has no trailing slash. Paths appended later, such as '/api/v2/dashboard/'
            // or the server-returned URLs, supply the leading slash.
            if (isSsl) {
                consoleURL = "https://" + targetHost;
            } else {
                consoleURL = "http://" + targetHost;
            }


        } catch (Exception e) {
            // A failure here is logged and the remaining fields keep their defaults.
            e.printStackTrace();
            String stacktrace = EgInstallInfo.getStackTraceAsString(e);
            logToErrorFile("ERROR", entity, stacktrace);
        }
    }

    /**
     * An empty result means the cycle stopped early or failed, and no measures are added for it.
     */
    public void computeMeasures(Hashtable args) {
        ArrayList results;

        try {
            results = getAnsibleTowerDashboardDetails();

            if (results != null && results.size() > 0) {
                addNewMeasure(results);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String stacktrace = EgInstallInfo.getStackTraceAsString(e);
            logToErrorFile("ERROR", entity, stacktrace);
        }
    }

    /**
     * Empties the detail lists between cycles. The three previous-poll lists are left alone, so
     * the next cycle still computes job deltas against this one.
     */
    public void freeTest() {

        inventorydd = new ArrayList();
        successHostdd = new ArrayList();
        failedHostdd = new ArrayList();
        successjobdd = new ArrayList();
        failedinvntrySyncdd = new ArrayList();
        projectdd = new ArrayList();
        failedjobdd = new ArrayList();
        failedprojectdd = new ArrayList();
        credentialsdd = new ArrayList();
    }

    /**
     * Runs one full collection cycle and returns the twelve measures in the fixed order of the
     * adds at the end. It returns an empty list when it stops early or fails. Detail lists are
     * filled as it goes, so an early return can leave some of them partly filled.
     */
    public ArrayList getAnsibleTowerDashboardDetails() {

        String strLine = "";
        String subUrl = "";
        // -5 is the 'no value' marker used for these counts, and getDiff uses it too.
        Double totalJobPCT = -5.0;
        Long jobsTotal = -5L;
        Long jobsFailed = -5L;
        Long hostsTotal = -5L;
        Long hostsFailed = -5L;
        Long projectsTotal = -5L;
        Long projectsFailed = -5L;
        Long invSources = -5L;
        Long hostSucess = -5L;
        Long exntTotalJobs = -5L;
        HttpResponse httpresp = null;
        HttpGet get = null;
        ArrayList tempArray = new ArrayList();


        try {

            String url = consoleURL + "/api/v2/dashboard/";
            // Builds a new client for this URL first. If that fails, client stays null, the
            // request is skipped and the empty list is returned.
            connectRESTWebService(url);
            get = new HttpGet(url);
            get.setHeader("Accept", "application/json");
            // The token goes out with the first request, so the server does not need to send a
            // challenge first.
            get.setHeader("Authorization", "Basic " + encodedAuth);
            if (client != null) {
                httpresp = client.execute(get);
            }

            if (httpresp == null) {
                return tempArray;
            }
            int statuscode = httpresp.getStatusLine().getStatusCode();

            // Only 200 and 201 are read. Any other status is logged in the else branch and the
            // empty list is returned.
            if ((statuscode == 201) || (statuscode == 200)) {

                /* read the response */
                StringBuffer buffer = new StringBuffer();
                BufferedReader rd = new BufferedReader
                        (new InputStreamReader(httpresp.getEntity().getContent()));

                // A read error keeps what was buffered so far. Lines are joined with no separator,
                // which JSON parsing tolerates.
                try {
                    while ((strLine = rd.readLine()) != null)
                        buffer.append(strLine);
                } catch (Exception ex) {
                }
                try {
                    rd.close();
                } catch (Exception e2) {
                }
                // An empty body ends the cycle with no measures.
                if (buffer.length() <= 0) {
                    return tempArray;
                }
                String strResponse = buffer.toString().trim();

                JSONParser parser = new JSONParser();
                // A body that is not a JSON object makes the parse or the cast throw. The outer
                // catch logs it and returns the empty list.
                JSONObject dashboard = (JSONObject) parser.parse(strResponse);

                if (dashboard == null) {
                    return tempArray;
                }

                // Both suffixes ask for 200 records per page. urlSuffix starts a query string for
                // plain list URLs. pagesizeLimit is joined with '&' to the failures URLs, so those
                // must already carry a query.
                String urlSuffix = "?page=1&page_size=200";
                String pagesizeLimit = "&page_size=200";
                //****************credentials*************

                JSONObject credentials = (JSONObject) dashboard.get("credentials");
                if (credentials == null) {
                    return tempArray;
                }
                String credName;
                String credDesc;
                String credType;
                String credOwner;
                String owners;
                Long total;
                String credURL;
                JSONObject tempParser;

                // total becomes the last measure. A missing value leaves null, which throws when
                // it is unboxed at the end.
                total = (Long) credentials.get("total");
                credURL = (String) credentials.get("url");
                // Only the first page of up to 200 credentials is read. A failed fetch skips the
                // credential records but does not end the cycle.
                tempParser = getAnsibleDetails(credURL + urlSuffix);

                if (tempParser != null) {

                    JSONArray results = (JSONArray) tempParser.get("results");
                    if (results != null && !results.isEmpty()) {

                        // Each credential yields 'name~!~description~!~type~!~owners'. A missing
                        // field appears as the text 'null', because string concatenation does not
                        // skip nulls.
                        for (Iterator iterator = results.iterator(); iterator.hasNext(); ) {

                            credType = "";
                            owners = "";
                            JSONObject credResults = (JSONObject) iterator.next();
                            if (credResults == null) {
                                continue;
                            }
                            credName = (String) credResults.get("name");
                            credDesc = (String) credResults.get("description");

                            JSONObject summuryFields = (JSONObject) credResults.get("summary_fields");
                            if (summuryFields != null) {

                                JSONArray ownersArray = (JSONArray) summuryFields.get("owners");
                                if (ownersArray != null && !ownersArray.isEmpty()) {

                                    // Owner names are joined with commas. For example, owners A
                                    // then B give 'A,B'.
                                    for (Iterator iterator_owners = ownersArray.iterator(); iterator_owners.hasNext(); ) {

                                        JSONObject credOwnerResults = (JSONObject) iterator_owners.next();
                                        if (credOwnerResults == null) {
                                            continue;
                                        }
                                        credOwner = (String) credOwnerResults.get("name");
                                        if (owners.trim().length() == 0) {
                                            owners = credOwner;
                                        } else {
                                            owners = owners + "," + credOwner;
                                        }
                                    }
                                }
                            }

                            JSONObject relatedField = (JSONObject) credResults.get("related");
                            if (relatedField != null) {
                                String credTypeFetchUrl;
                                // One extra request per credential fetches its credential type
                                // object to read its name. Without a related block, or when that
                                // fetch fails, the type stays empty.
                                credTypeFetchUrl = (String) relatedField.get("credential_type");
                                tempParser = getAnsibleDetails(credTypeFetchUrl + urlSuffix);

                                if (tempParser != null) {
                                    credType = (String) tempParser.get("name");
                                }
                            }
                            String crednames = credName + "~!~" + credDesc + "~!~" + credType + "~!~" + owners;
                            credentialsdd.add(crednames);
                        }
                    }
                }

                //****************inventories*************

                JSONObject inventories = (JSONObject) dashboard.get("inventories");

                Long tinvntry;
                if (inventories == null) {
                    return tempArray;
                }
                String invntryURL;
                JSONObject invntryparser;

                // The dashboard inventory total, which becomes the tenth measure.
                tinvntry = (Long) inventories.get("total");
                invntryURL = (String) inventories.get("url");
                invntryparser = getAnsibleDetails(invntryURL + urlSuffix);

                if (invntryparser != null) {

                    JSONArray results = (JSONArray) invntryparser.get("results");
                    if (results != null && !results.isEmpty()) {

                        // Each inventory yields 'name~!~type~!~description~!~organization'. The
                        // organization stays empty without summary fields.
                        for (Iterator iterator = results.iterator(); iterator.hasNext(); ) {

                            JSONObject iResults = (JSONObject) iterator.next();
                            if (iResults == null) {
                                continue;
                            }
                            String iType = (String) iResults.get("type");
                            String iName = (String) iResults.get("name");
                            String iDesc = (String) iResults.get("description");
                            String orgName = "";
                            JSONObject summuryFields = (JSONObject) iResults.get("summary_fields");
                            if (summuryFields != null) {
                                JSONObject org = (JSONObject) summuryFields.get("organization");
                                if (org != null) {
                                    orgName = (String) org.get("name");
                                }
                            }
                            String invntryresults = iName + "~!~" + iType + "~!~" + iDesc + "~!~" + orgName;
                            inventorydd.add(invntryresults);
                        }
                    }
                }
                //****************inventory_sources*************


                JSONObject inventory_sources = (JSONObject) dashboard.get("inventory_sources");
                if (inventory_sources == null) {
                    return tempArray;
                }
                // Only the ec2 entry is read. If it is absent, the cycle ends with no measures.
                JSONObject invntr_parser = (JSONObject) inventory_sources.get("ec2");

                if (invntr_parser == null) {
                    return tempArray;
                }
                // The ec2 failed-sync count, which becomes the eleventh measure.
                invSources = (Long) invntr_parser.get("failed");
                subUrl = (String) invntr_parser.get("failures_url");
                tempParser = getAnsibleDetails(subUrl + pagesizeLimit);
                String invntrySync = "";
                if (tempParser != null) {

                    JSONArray results = (JSONArray) tempParser.get("results");
                    if (results != null && !results.isEmpty()) {

                        // For each failed sync, the related inventory is fetched on its own and
                        // recorded in the same format as inventorydd. Entries with no related
                        // link, or whose fetch fails, are skipped.
                        for (Iterator iterator = results.iterator(); iterator.hasNext(); ) {
                            JSONObject invFailedResults = (JSONObject) iterator.next();
                            if (invFailedResults == null) {
                                continue;
                            }
                            JSONObject fInvParser = (JSONObject) invFailedResults.get("related");
                            if (fInvParser == null) {
                                continue;
                            }
                            String invntrFailUrl = (String) fInvParser.get("inventory");
                            // The inventory link names one object, so no paging parameters are
                            // added.
                            tempParser = getAnsibleDetails(invntrFailUrl);
                            if (tempParser == null) {
                                continue;
                            }
                            String iType = (String) tempParser.get("type");
                            String iName = (String) tempParser.get("name");
                            String iDesc = (String) tempParser.get("description");
                            String invOrg = "";
                            JSONObject invSummery = (JSONObject) tempParser.get("summary_fields");
                            if (invSummery != null) {
                                JSONObject invOrgName = (JSONObject) invSummery.get("organization");
                                if (invOrgName != null) {
                                    invOrg = (String) invOrgName.get("name");
                                }
                            }
                            invntrySync = iName + "~!~" + iType + "~!~" + iDesc + "~!~" + invOrg;
                            failedinvntrySyncdd.add(invntrySync);
                        }
                    }
                }

                //***********projects***********************

                JSONObject projects = (JSONObject) dashboard.get("projects");
                if (projects == null) {
                    return tempArray;
                }

                // The dashboard project counts, which become the sixth and seventh measures.
                projectsTotal = (Long) projects.get("total");
                projectsFailed = (Long) projects.get("failed");

                subUrl = (String) projects.get("url");
                tempParser = getAnsibleDetails(subUrl + urlSuffix);
                if (tempParser == null) {
                    return tempArray;
                }
                // Unlike most detail lists, projectdd and failedprojectdd are replaced rather than
                // appended to in each cycle.
                projectdd = getProjectDetails(tempParser);
                subUrl = (String) projects.get("failures_url");
                if (projects == null) {
                    return tempArray;
                }
                tempParser = getAnsibleDetails(subUrl + pagesizeLimit);
                if (tempParser == null) {
                    return tempArray;
                }
                failedprojectdd = getProjectDetails(tempParser);


                //***********hosts***********************

                JSONObject hosts = (JSONObject) dashboard.get("hosts");
                if (hosts == null) {
                    return tempArray;
                }

                // The dashboard host counts, which become the fourth and fifth measures.
                hostsTotal = (Long) hosts.get("total");
                hostsFailed = (Long) hosts.get("failed");

                subUrl = (String) hosts.get("failures_url");

                tempParser = getAnsibleDetails(subUrl + pagesizeLimit);
                exntTotalJobs = -5L;
                // IDs of failing hosts, used below to leave them out of the success list. Only the
                // keys are used.
                Hashtable Hash_failhostId = new Hashtable();
                if (tempParser == null) {
                    return tempArray;
                }
                JSONArray results = (JSONArray) tempParser.get("results");
                if (results != null && !results.isEmpty()) {

                    for (Iterator iterator = results.iterator(); iterator.hasNext(); ) {

                        JSONObject hostResults = (JSONObject) iterator.next();
                        String invName = "";
                        String groupName = "";
                        if (hostResults == null) {
                            continue;
                        }
                        // Each failing host yields 'host~!~inventory~!~group'.
                        Long failhostId = (Long) hostResults.get("id");
                        Hash_failhostId.put(failhostId, "failhostId");
                        String hName = (String) hostResults.get("name");
                        JSONObject summuryFields = (JSONObject) hostResults.get("summary_fields");
                        if (summuryFields != null) {
                            JSONObject inventoryParser = (JSONObject) summuryFields.get("inventory");
                            if (inventoryParser != null) {
                                invName = (String) inventoryParser.get("name");
                            }
                            JSONObject groupsParser = (JSONObject) summuryFields.get("groups");
                            if (groupsParser != null) {
                                JSONArray groupResults = (JSONArray) groupsParser.get("results");
                                if (groupResults != null && !groupResults.isEmpty()) {

                                    // Only the last group's name survives the loop. A host in
                                    // groups X then Y is recorded with Y.
                                    for (Iterator iterator1 = groupResults.iterator(); iterator1.hasNext(); ) {
                                        JSONObject groups = (JSONObject) iterator1.next();
                                        groupName = (String) groups.get("name");
                                    }
                                }

                            }
                        }
                        String failedhosts = hName + "~!~" + invName + "~!~" + groupName;

                        failedHostdd.add(failedhosts);
                    }
                }

                subUrl = (String) hosts.get("url");
                // The full host list, first page only. Hosts whose ID appeared among the failures
                // are skipped, so successHostdd holds the rest.
                tempParser = getAnsibleDetails(subUrl + urlSuffix);

                Long invID = -5L;
                if (tempParser == null) {
                    return tempArray;
                }
                JSONArray success_results = (JSONArray) tempParser.get("results");

                if (success_results != null && !success_results.isEmpty()) {

                    for (Iterator iterator = success_results.iterator(); iterator.hasNext(); ) {
                        JSONObject hostResults = (JSONObject) iterator.next();
                        String invName = "";
                        if (hostResults == null) {
                            continue;

                        }
                        Long hostId = (Long) hostResults.get("id");
                        if (Hash_failhostId.containsKey(hostId) == true) {
                            continue;
                        }
                        String groupName = "";
                        String hName = (String) hostResults.get("name");
                        JSONObject summuryFields = (JSONObject) hostResults.get("summary_fields");
                        if (summuryFields != null) {
                            JSONObject inventoryParser = (JSONObject) summuryFields.get("inventory");
                            if (inventoryParser != null) {
                                invName = (String) inventoryParser.get("name");
                            }
                            JSONObject groupsParser = (JSONObject) summuryFields.get("groups");
                            if (groupsParser != null) {
                                JSONArray groupResults = (JSONArray) groupsParser.get("results");
                                if (groupResults != null && !groupResults.isEmpty()) {

                                    for (Iterator iterator1 = groupResults.iterator(); iterator1.hasNext(); ) {
                                        JSONObject groups = (JSONObject) iterator1.next();
                                        groupName = (String) groups.get("name");
                                    }
                                }

                            }
                        }

                        String successhosts = hName + "~!~" + invName + "~!~" + groupName;
                        successHostdd.add(successhosts);
                    }
                }
                // Derived from the dashboard counts, not from the lists. For example, 50 total and
                // 3 failed give 47. A null count throws here and the cycle returns no measures.
                hostSucess = hostsTotal - hostsFailed;

//****************jobs*************
                double successCount = 0;
                double failedCount = 0;
                double totalCount = 0;
                // These keep -5 unless a previous poll exists. On the first poll the job detail
                // fetches below run only to store the record-count baselines.
                double tempFailedJobs = -5.0;
                double tempSuccessCount = -5.0;
                double tempTotalJobs = -5.0;

                JSONObject jobs = (JSONObject) dashboard.get("jobs");
                if (jobs == null) {
                    return tempArray;
                }
                jobsTotal = (Long) jobs.get("total");
                // The dashboard job counts feed only the deltas and gates below. They are not
                // reported as measures themselves.
                jobsFailed = (Long) jobs.get("failed");

                // A previous poll exists only when prevMeasList holds both counts. The differences
                // gate the job sections: tempFailedJobs > 0 only when the failed count rose since
                // the last poll, and tempTotalJobs > 0 only when the total rose. getDiff gives -5
                // when a count dropped, so a counter that went down also skips them, once the
                // record-count baselines exist.
                if (this.prevMeasList != null && this.prevMeasList.size() == 2) {
                    double preTotal = (Double) this.prevMeasList.get(0);
                    double preFailed = (Double) this.prevMeasList.get(1);

                    tempTotalJobs = getDiff(jobsTotal, preTotal);
                    tempFailedJobs = getDiff(jobsFailed, preFailed);
                }
                // A null count throws on unboxing here. Otherwise this poll's counts become the
                // next baseline.
                if (this.prevMeasList != null && jobsTotal >= 0 && jobsFailed >= 0) {
                    this.prevMeasList = new ArrayList();
                    this.prevMeasList.add(new Double(jobsTotal));
                    this.prevMeasList.add(new Double(jobsFailed));

                }


                //failed jobs
                if (tempFailedJobs > 0 || this.prevFailedlist.isEmpty()) {
                    // Fetches failed jobs 200 per page, filtered by status=failed.
                    subUrl = (String) jobs.get("failure_url");
                    tempParser = getAnsibleDetails(subUrl + pagesizeLimit + "&status=failed");

                    String jobName;
                    String jobType;
                    String playbook;
                    if (tempParser == null) {
                        return tempArray;
                    }
                    // Collects the failed-job records. Their count becomes the next failed
                    // baseline.
                    ArrayList finalArr = new ArrayList();
                    subUrl = (String) tempParser.get("next");
                    // The first page is kept only when the dashboard failed count is under 200.
                    // For example, with 150 failures its records are taken and 'next' is null.
                    // With 450, this page is not added, and only the last page, reached below, is
                    // kept.
                    if (jobsFailed < 200) {
                        results = (JSONArray) tempParser.get("results");
                        Iterator iterator = results.iterator();
                        if (results != null && !results.isEmpty()) {
                            for (; iterator.hasNext(); ) {
                                JSONObject failed_jobResults = (JSONObject) iterator.next();
                                finalArr.add(failed_jobResults);
                            }
                        }
                    }

                    // follow the paging links up to the last page
                    JSONObject nextParser = null;
                    while (subUrl != null) {
                        nextParser = getAnsibleDetails(subUrl);
                        if (nextParser == null) {
                            return tempArray;
                        }
                        subUrl = (String) nextParser.get("next");
                    }
                    // Only the final page's results are appended. Pages in between are read just
                    // for their 'next' link. With no next link, nextParser stays null and nothing
                    // is added here.
                    results = nextParser == null ? null : (JSONArray) nextParser.get("results");
                    if (results != null && !results.isEmpty()) {

                        for (Iterator iterator = results.iterator(); iterator.hasNext(); ) {

                            JSONObject failed_jobResults = (JSONObject) iterator.next();
                            finalArr.add(failed_jobResults);
                        }
                    }
                    int srcollVal = 0;
                    totalCount = finalArr.size();
                    // New failures are the growth in fetched records since the last fetch. For
                    // example, 13 now against 10 stored gives 3. A drop gives -5 from getDiff,
                    // which is clamped to 0.
                    if (this.prevFailedlist != null && this.prevFailedlist.size() == 1) {
                        double pFailed = (Double) this.prevFailedlist.get(0);

                        failedCount = getDiff((double) finalArr.size(), pFailed);
                        if (failedCount < 0) {
                            failedCount = 0;
                        }
                    }

                    // Stores this fetch's record count as the next baseline, even on the first
                    // poll, when failedCount stays 0.
                    if (this.prevFailedlist != null && totalCount >= 0) {
                        this.prevFailedlist = new ArrayList();
                        this.prevFailedlist.add(new Double(finalArr.size()));
                    }

                    // Takes the last failedCount entries of finalArr as the new ones. With 13
                    // records and 3 new, indices 10 to 12 are recorded as
                    // 'project~!~name~!~type~!~inventory~!~playbook'.
                    srcollVal = (int) failedCount;
                    if (srcollVal > 0) {
                        int jobsize = finalArr.size();
                        srcollVal = jobsize - srcollVal;
                        for (int i = srcollVal; i < jobsize; i++) {
                            JSONObject failedJob = (JSONObject) finalArr.get(i);
                            if (failedJob != null) {
                                jobName = (String) failedJob.get("name");
                                jobType = (String) failedJob.get("job_type");
                                playbook = (String) failedJob.get("playbook");
                                String invName = "";
                                String projName = "";
                                JSONObject summuryFields = (JSONObject) failedJob.get("summary_fields");
                                if (summuryFields != null) {

                                    JSONObject inventoryParser = (JSONObject) summuryFields.get("inventory");
                                    if (inventoryParser != null) {
                                        invName = (String) inventoryParser.get("name");
                                    }
                                    JSONObject projectParser = (JSONObject) summuryFields.get("project");
                                    if (projectParser != null) {
                                        projName = (String) projectParser.get("name");
                                    }

                                }
                                String failed_jobs = projName + "~!~" + jobName + "~!~" + jobType + "~!~" + invName + "~!~" + playbook;
                                failedjobdd.add(failed_jobs);
                            }
                        }
                    }
                }

                //success jobs
                if (tempTotalJobs > 0 || this.prevSuccessList.isEmpty()) {
                    // This branch runs when the dashboard job total rose since the last poll, or
                    // while no success baseline exists.
                    double pSuccess;
                    String playbook;
                    String jobName;
                    String jobType;
                    ArrayList successjob = new ArrayList();
                    subUrl = (String) jobs.get("url");
                    tempParser = getAnsibleDetails(subUrl + urlSuffix + "&status=successful");
                    if (tempParser == null) {
                        return tempArray;
                    }
                    // Unlike the failed branch, the first-page decision uses this response's own
                    // 'count'. A missing count throws on unboxing, which ends the cycle with no
                    // measures.
                    Long successJcount = (Long) tempParser.get("count");
                    String nextUrl = (String) tempParser.get("next");

                    if (successJcount < 200) {
                        results = (JSONArray) tempParser.get("results");
                        if (results != null && !results.isEmpty()) {

                            for (Iterator iterator = results.iterator(); iterator.hasNext(); ) {

                                JSONObject success_jobResults = (JSONObject) iterator.next();
                                successjob.add(success_jobResults);

                            }
                        }
                    }
                    // follow the paging links up to the last page
                    JSONObject nextParser = null;
                    while (nextUrl != null) {
                        nextParser = getAnsibleDetails(nextUrl);
                        if (nextParser == null) {
                            return tempArray;
                        }
                        nextUrl = (String) nextParser.get("next");
                    }
                    // As with failed jobs, only the last page's results are added after following
                    // 'next'.
                    results = nextParser == null ? null : (JSONArray) nextParser.get("results");
                    if (results != null && !results.isEmpty()) {

                        for (Iterator iterator = results.iterator(); iterator.hasNext(); ) {

                            JSONObject success_jobResults = (JSONObject) iterator.next();
                            successjob.add(success_jobResults);

                        }
                    }

                    // When no records are fetched, the baseline is not updated. prevSuccessList
                    // then stays empty, and the next poll runs this branch again.
                    if (successjob == null || successjob.isEmpty()) {
                        successCount = 0;
                    } else {
                        int c = 0;
                        int ss = successjob.size();
                        totalCount = ss;
                        if (this.prevSuccessList != null && this.prevSuccessList.size() == 1) {
                            pSuccess = (Double) this.prevSuccessList.get(0);

                            // Same delta rule as for failed jobs. For example, 40 stored and 42
                            // now give 2, and the last two entries of successjob are recorded.
                            successCount = getDiff((double) successjob.size(), pSuccess);
                            if (successCount < 0) {
                                successCount = 0;
                            }

                        }
                        if (this.prevSuccessList != null && ss >= 0) {
                            this.prevSuccessList = new ArrayList();
                            this.prevSuccessList.add(new Double(ss));
                        }

                        c = (int) successCount;
                        if ((int) successCount > 0) {
                            int jobsize = successjob.size();
                            c = jobsize - c;

                            for (int i = c; i < jobsize; i++) {
                                JSONObject successJob = (JSONObject) successjob.get(i);
                                if (successJob != null) {
                                    jobName = (String) successJob.get("name");
                                    jobType = (String) successJob.get("job_type");
                                    playbook = (String) successJob.get("playbook");
                                    String invName = "";
                                    String projName = "";
                                    JSONObject summuryFields = (JSONObject) successJob.get("summary_fields");
                                    if (summuryFields != null) {
                                        JSONObject inventoryParser = (JSONObject) summuryFields.get("inventory");
                                        if (inventoryParser != null) {
                                            invName = (String) inventoryParser.get("name");
                                        }
                                        JSONObject projectParser = (JSONObject) summuryFields.get("project");
                                        if (projectParser != null) {
                                            projName = (String) projectParser.get("name");
                                        }
                                    }

                                    String successJobs = projName + "~!~" + jobName + "~!~" + jobType + "~!~" + invName + "~!~" + playbook;

                                    successjobdd.add(successJobs);
                                }

                            }
                        }
                    }
                }

                // The sum of the two deltas, so it counts jobs newly seen this poll, not the
                // dashboard total.
                double totalJobs = successCount + failedCount;
                Double job_FailedPCT;

                // Zero when neither delta is positive, which also avoids dividing by zero. For
                // example, 3 successes and 1 failure give 1/4*100 = 25.0.
                if (successCount <= 0 && failedCount <= 0) {
                    job_FailedPCT = 0.0;
                } else {
                    job_FailedPCT = new Double(failedCount / totalJobs) * 100;


                }


                // Fixed positional order: failure percent, new successes, new failures, hosts
                // total, hosts failed, projects total, projects failed, new jobs, hosts succeeded,
                // inventories, failed ec2 syncs, credentials total.
                tempArray.add(job_FailedPCT);
                tempArray.add(new Double(successCount));
                tempArray.add(new Double(failedCount));
                tempArray.add(new Double(hostsTotal));
                tempArray.add(new Double(hostsFailed));
                tempArray.add(new Double(projectsTotal));
                tempArray.add(new Double(projectsFailed));
                tempArray.add(new Double(totalJobs));
                tempArray.add(new Double(hostSucess));
                tempArray.add(new Double(tinvntry));
                tempArray.add(new Double(invSources));
                tempArray.add(new Double(total));

                return tempArray;
            } else {
                logToErrorFile("Error", entity, "Failed to get AnsibleTower Details. status: " + statuscode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String stacktrace = EgInstallInfo.getStackTraceAsString(e);
            logToErrorFile("ERROR", entity, stacktrace);
            return tempArray;
        } finally {
            // Releases the last client created for a sub-request. This runs on every exit path,
            // including the early returns.
            if (client != null) {
                client.getConnectionManager().shutdown();
                client.close();
            }
        }
        return tempArray;

    }

    /**
     * Turns one projects page into 'name~!~scm type~!~revision~!~local
     * path~!~updated~!~organization' records. An exception, such as a project without scm_type or
     * scm_revision, is logged and the records built so far are returned.
     */
    private ArrayList getProjectDetails(org.json.simple.JSONObject tempParser) {
        ArrayList tempArray = new ArrayList();
        try {
            String projInfo = "";
            if (tempParser == null) {
                return tempArray;
            }

            String manual = "Manual";
            String git = "Git";
            String mercurial = "Mercurial";
            String subversion = "Subversion";
            String insights = "Red Hat Insights";
            String placeHolder = "-";
            JSONArray results = (JSONArray) tempParser.get("results");

            if (results == null || results.isEmpty()) {
                return tempArray;
            }

            for (Iterator iterator = results.iterator(); iterator.hasNext(); ) {

                JSONObject projResults = (JSONObject) iterator.next();
                if (projResults == null) {
                    continue;
                }
                String projName = (String) projResults.get("name");
                String orgName = "";
                String PLocalPath = (String) projResults.get("local_path");

                String PScmType = (String) projResults.get("scm_type");
                String P_Scm_Rev = (String) projResults.get("scm_revision");
                // Known scm_type codes get display names, and an empty code means Manual. Any
                // other code is kept as given.
                if (PScmType.equals("")) {
                    PScmType = manual;
                } else if (PScmType.equals("git")) {
                    PScmType = git;
                } else if (PScmType.equals("hg")) {
                    PScmType = mercurial;
                } else if (PScmType.equals("svn")) {
                    PScmType = subversion;
                } else if (PScmType.equals("insights")) {
                    PScmType = insights;
                }
                // An empty revision is shown as '-'.
                if (P_Scm_Rev.equals("")) {
                    P_Scm_Rev = placeHolder;
                }
                String pDate = (String) projResults.get("last_updated");
                String dateVal = "";
                // A missing timestamp is shown as '-'. Otherwise only the first 19 characters,
                // matching yyyy-MM-ddTHH:mm:ss, are formatted. A shorter value throws and ends the
                // list early.
                if (pDate == null) {
                    dateVal = "-";
                } else {
                    dateVal = Dateformat(pDate.substring(0, 19));
                }

                JSONObject summuryFields = (JSONObject) projResults.get("summary_fields");
                if (summuryFields != null) {
                    JSONObject org = (JSONObject) summuryFields.get("organization");
                    if (org != null) {
                        orgName = (String) org.get("name");

                    }
                }

                tempArray.add(projName + "~!~" + PScmType + "~!~" + P_Scm_Rev + "~!~" + PLocalPath + "~!~" + dateVal + "~!~" + orgName);

            }
        } catch (Exception e) {
            e.printStackTrace();
            String stacktrace = EgInstallInfo.getStackTraceAsString(e);
            logToErrorFile("ERROR", entity, stacktrace);
        }
        return tempArray;
    }


    /**
     * Fetches consoleURL plus subURL and parses the body as a JSON object. subURL is a path taken
     * from an earlier response, such as a 'url', 'failures_url' or 'next' value, so it must be
     * server-relative. Returns null for a null path, a missing client, a status other than 200 or
     * 201, an empty body, or a parse failure, which is logged.
     */
    private JSONObject getAnsibleDetails(String subURL) {

        if (subURL == null) {
            return null;
        }
        String strLine = "";
        HttpResponse httpresp = null;
        HttpGet get = null;
        JSONObject tempParser = null;

        try {
            String url = consoleURL + subURL;
            // Each call builds a fresh client and shuts down the previous one, so requests never
            // share a connection.
            connectRESTWebService(url);
            get = new HttpGet(url);
            get.setHeader("Accept", "application/json");
            get.setHeader("Authorization", "Basic " + encodedAuth);
            if (client != null) {
                httpresp = client.execute(get);
            }
            if (httpresp == null) {
                return null;
            }
            int statuscode = httpresp.getStatusLine().getStatusCode();
            if ((statuscode == 201) || (statuscode == 200)) {
                /* read the response */
                StringBuffer buffer = new StringBuffer();
                BufferedReader rd = new BufferedReader
                        (new InputStreamReader(httpresp.getEntity().getContent()));

                try {
                    while ((strLine = rd.readLine()) != null)
                        buffer.append(strLine);
                } catch (Exception ex) {
                }
                try {
                    rd.close();
                } catch (Exception e2) {
                }

                if (buffer.length() <= 0) {
                    return null;
                }
                if (buffer == null) {
                    return tempParser;
                }
                String strResponse = buffer.toString();

                JSONParser parser = new JSONParser();
                // A body that is not a JSON object throws in the parse or the cast, leaving
                // tempParser null for the catch to return.
                tempParser = (JSONObject) parser.parse(strResponse);


                if (tempParser != null) {
                    return tempParser;
                } else {
                    return null;
                }


            }

            return tempParser;

        } catch (Exception e) {
            e.printStackTrace();
            String stacktrace = EgInstallInfo.getStackTraceAsString(e);
            logToErrorFile("ERROR", entity, stacktrace);
            return tempParser;
        }

    }


    /**
     * Parses the timestamp in the JVM's default time zone, then adds that zone's offset at that
     * instant before formatting with dateInfo. For example, under a +05:30 zone the millisecond
     * value grows by 19,800,000. A parse failure is logged and an empty string is returned.
     */
    private String Dateformat(String dmodi) {

        String finalValue = "";
        try {
            String pattern = "yyyy-MM-dd'T'HH:mm:ss";
            Locale locale = Locale.US;
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
            Date modiceDate = sdf.parse(dmodi);
            Calendar cal = Calendar.getInstance();
            String tzId = cal.getTimeZone().getID();
            long convertedDate = modiceDate.getTime() + TimeZone.getTimeZone(tzId).getOffset(modiceDate.getTime());
            Date adjustedDate = new Date(convertedDate);

            finalValue = dateInfo.egetDate(adjustedDate.getTime());


        } catch (Exception e) {
            e.printStackTrace();
            String stacktrace = EgInstallInfo.getStackTraceAsString(e);
            logToErrorFile("ERROR", entity, stacktrace);
        }

        return finalValue;
    }

    /**
     * Returns c - p when p is a real previous value (not negative) and c has not dropped below it,
     * otherwise -5. For example, (12, 10) gives 2, (8, 10) gives -5 and (12, -5) gives -5.
     */
    private double getDiff(double c, double p) {
        double d = -5.0;

        try {
            if (p >= 0 && c >= p) {
                d = c - p;
            }
        } catch (Exception e) {
            e.printStackTrace();
            String stacktrace = EgInstallInfo.getStackTraceAsString(e);
            logToErrorFile("ERROR", entity, stacktrace);
        }


        return d;
    }


    /**
     * Shuts the previous client down and replaces it with a new one for urlString. The protocol is
     * the text before "://", and https is assumed without it. The port comes from portNo, else 443,
     * even for http URLs.
     */
    private void connectRESTWebService(String urlString) {

        try {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
            client = null;

            if (client == null) {
                // The configured user and password are also registered with the client's
                // credentials provider, scoped to the host text and port worked out below.
                UsernamePasswordCredentials creds = new UsernamePasswordCredentials(this.user, password);
                String protocol = "https";  //by default
                int port = 443;             //by default
                String host = urlString;

                //if portNo is defined different then default(dropdown)
                if ((portNo != null) && (!portNo.equals(""))) {
                    try {
                        // A non-numeric portNo prints a message and keeps 443.
                        port = Integer.parseInt(portNo);
                    } catch (NumberFormatException e) {
                        System.out.println("Error:  Port should be Number. Given  Port is " + portNo);
                    }
                }

                //determine if we are to use http or https
                if ((host != null) && (host.indexOf(":") > 0)
                        && (host.length() > (host.indexOf(":") + 3))) {
                    protocol = host.substring(0, host.indexOf(":"));
                    host = host.substring(host.indexOf(":") + 3);
                }

                // Only https gets the connection manager from doTheSsl. If doTheSsl returns null,
                // a default client is used instead.
                if ((protocol != null) && (protocol.equalsIgnoreCase("https"))) {

                    ClientConnectionManager ccm = doTheSsl();
                    if (ccm != null)
                        client = new DefaultHttpClient(ccm);
                    else
                        client = new DefaultHttpClient();
                } else {
                    client = new DefaultHttpClient();
                }

                client.getCredentialsProvider()
                        .setCredentials(new AuthScope(host, port), creds);

            }
        } catch (Exception e) {
            e.printStackTrace();
            String stacktrace = EgInstallInfo.getStackTraceAsString(e);
            logToErrorFile("ERROR", entity, stacktrace);
        }

    }//connectRESTWebService() end


    /**
     * Builds a single-connection manager with https on 443 and plain http on 80. The SSL context
     * is initialised with the default key and trust managers, which the nulls select. Hostnames
     * are checked with HttpClient's browser-compatible verifier. Returns null on any failure,
     * which the caller handles by using a default client.
     */
    private ClientConnectionManager doTheSsl() {

        ClientConnectionManager ccm = null;
        try {
            X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
            SSLContext sslContext = SSLContext.getInstance("SSL");

            sslContext.init(null, null, new SecureRandom());

            SSLSocketFactory sf = new SSLSocketFactory(sslContext);
            sf.setHostnameVerifier(hostnameVerifier);
            // These scheme ports apply to URLs that name no port of their own.
            Scheme s = new Scheme("https", 443, sf);
            SchemeRegistry sr = new SchemeRegistry();
            sr.register(s);
            sr.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
            ccm = new SingleClientConnManager(sr);


        } catch (Exception e) {
            e.printStackTrace();
            String stacktrace = EgInstallInfo.getStackTraceAsString(e);
            logToErrorFile("ERROR", entity, stacktrace);
        }

        return ccm;
    }
}
