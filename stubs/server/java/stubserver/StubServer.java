// Stands in for the CRM server the app talks to: a small in-memory replacement seeded from stubs/server/data.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.DayOfWeek;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Serves the endpoints the app calls, in the shapes its helpers read, from an in-memory store seeded from the data file. */
public final class StubServer {
    private static final Set<String> OPEN = Set.of("login", "login/check", "login/test", "login/zhldTicketLogin", "user/users",
            "cci_ai/service/v1/business_card",
            "appVersion/newApp", "user/login", "loginMatch/phoneList", "user/loginTestPlatform");
    /** Fixed paths served besides the open ones and the generic "<module>/<action>" ones. */
    private static final Set<String> ROUTES = Set.of("multiLanguageConfig/cacheMultiLanguage", "dataDict/cacheDataDict",
            "dataDict/getItemText", "dataDict/listSubItems", "userExpressCompany/listForUser", "model/moduleVersion", "model/phone",
            "myTaskWF/fetchAuditCondition", "myTaskWF/completeTask", "myTaskWF/sendReport", "myTaskWF/delegateTasks", "myTaskWF/claimTasks",
            "myTaskWF/unClaimTasks", "myHistoryTaskWF/list", "process/searchProcessInstanceInfo", "schedule/summaryList", "customerFollow/sendMobileCustomerFollowInfo",
            "base/uniqueVerify", "base/associatedWeiyi", "billCode/getBillCodeByModuleId", "base/validateDetailRecord",
            "documentBelonging/getEmployee",
            "customer/searchTransferObj",
            "customerPrice/getCustomerPrice", "customerPrice/getCustomerPriceAddress", "salesOrgPrice/getSalesOrgPrice", "base/getFormStatisticsValue", "base/getStatFormulaVal", "coefficient/getCoefficientValue",
            "menu/wbwywork", "menu/work", "menu/workImage", "userPortal/mobileShowPortal", "report/agency", "report/workBrief",
            "base/batchAddLabel",
            "report/monthStat", "dept/getCurrAndSubDeptsTree", "myTaskWF/getViewIdAndViewDataByTaskId", "notify/toRead",
            "notify/getUnreadNum", "base/baseDelete", "base/batchEdit", "base/uploadFile", "logout", "employee/modifyPassword",
            "bulletinReaders/view", "module/getOfflineModule");
    /** Attendance and location paths (the field-work steps are served for any module, see STEPS). */
    private static final Set<String> ATTEND = Set.of("attendanceData/insert", "attendanceData/update", "base/sendMobileAtdInfo",
            "base/saveMobileAtdInfo", "atdData/atdEmpMonth", "attendanceCalendar/sendMobileAttendanceCalendarInfo",
            "supplementApply/saveMobileSupplementApplyInfo", "atdScheduleData/sendMobileAtdScheduleInfo", "atdScheduleData/saveMobileAtdScheduleInfo",
            "atdScheduleData/updateAtdScheduleRemark", "atdScheduleData/sendAtdScheduleBeforeTenDays", "atdScheduleData/sendAtdScheduleByMonth",
            "atdData/hwCheckState", "atdData/insertHw", "atdData/updateHw", "atdDataStat/atdDataBrowse",
            "locus/batchInsert", "locus/detailInfoList",
            "atdLocus/sendMobileAtdLocusGroup", "customer/nearBySearch");
    /** Outside services and devices: business info, virtual numbers, chat contacts. */
    private static final Set<String> DEVICES = Set.of("qiXinBao/searchList", "qiXinBao/getDetailById", "qiXinBao/bindSaleLead", "virtualNumber/callOnline",
            "base/ocrNLP",
            "employee/listAddressBook");
    /** Workbench and work-tab paths served besides the ones above. */
    private static final Set<String> WORKBENCH = Set.of("customUserPortal/fetchCustomUserPortalInfo", "aimPerformance/statAimPerformanceByMonthForPhone",
            "saleTrend/index", "base/statisticFunnelRanking", "userField/moduleDoubleFieldList", "customUserPortal/searchDashboard");
    private static final Set<String> ACTIONS = Set.of("list", "detailList", "commonList", "insert", "update", "complete");
    /** Request keys that are never stored as record fields. */
    private static final Set<String> RESERVED = Set.of("authToken", "_dc", "lang", "clientType", "moduleId", "module_id", "menuText",
            "operationId", "id", "ids", "isReAudit", "mac", "model", "eleQuantity", "data");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Pattern SEED_DATE = Pattern.compile("@(-?\\d+)(?: (\\d\\d:\\d\\d)(:\\d\\d)?)?");
    private static final Pattern PERIOD = Pattern.compile("(THIS|LAST|NEXT)_(WEEK|MONTH|QUARTER|YEAR)|TODAY|YESTERDAY|TOMORROW");

    private final HttpServer http;
    private JSONObject db;
    private final Map<String, List<JSONObject>> store = new HashMap<>(); // snake module id -> records
    private final Map<String, String> paths = new HashMap<>();            // url segment -> snake module id
    private final Map<String, JSONObject> tokens = new HashMap<>();       // authToken -> login data
    private final Map<String, byte[]> files = new HashMap<>();            // "upload/..." -> content
    private long nextId = 1;

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("CRM stub server listening at " + s.url());
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { http.stop(0); }

    private StubServer(int port) throws IOException {
        try {
            load();
        } catch (JSONException e) {
            throw new IOException("bad data file: " + e.getMessage(), e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    private void load() throws IOException, JSONException {
        String file = System.getProperty("stub.data", "stubs/server/data.json");
        db = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        JSONObject modules = db.getJSONObject("modules"), records = db.getJSONObject("records");
        for (String m : keys(modules)) {
            store.put(m, new ArrayList<>());
            paths.put(modules.getJSONObject(m).optString("ctrlName", camel(m)), m);
        }
        for (String m : keys(records)) {
            List<JSONObject> list = store.computeIfAbsent(m, k -> new ArrayList<>());
            paths.putIfAbsent(camel(m), m);
            JSONArray a = records.getJSONArray(m);
            for (int i = 0; i < a.length(); i++) {
                JSONObject rec = a.getJSONObject(i);
                for (String k : keys(rec)) {
                    Matcher d = SEED_DATE.matcher(str(rec.opt(k)));
                    if (d.matches()) rec.put(k, LocalDate.now().plusDays(Long.parseLong(d.group(1))) + "T"
                            + (d.group(2) == null ? "09:00" : d.group(2)) + (d.group(3) == null ? ":00" : d.group(3)));
                }
                nextId = Math.max(nextId, rec.optLong("id") + 1);
                list.add(rec);
            }
        }
    }

    // ---- transport ----

    private static final class Req {
        String path, host, fileName;
        byte[] file;
        final Map<String, List<String>> p = new LinkedHashMap<>();
        String get(String k) { List<String> v = p.get(k); return v == null || v.isEmpty() ? "" : v.get(0); }
        boolean has(String k) { return !get(k).isEmpty(); }
    }

    private static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String msg) { super(msg); this.status = status; }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json;charset=UTF-8";
        byte[] out;
        try {
            Req r = parse(ex);
            if (Boolean.getBoolean("stub.log")) System.err.println(ex.getRequestMethod() + " /" + r.path + " " + r.p);
            if (files.containsKey(r.path)) {
                out = files.get(r.path);
                type = Objects.toString(URLConnection.guessContentTypeFromName(r.path), "application/octet-stream");
            } else {
                out = route(r).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = e instanceof Fail ? ((Fail) e).status : 500;
            out = ("{\"success\":false,\"msg\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        String path = ex.getRequestURI().getPath(); // the Host header is ignored for routing (proxied fixed hosts land here too)
        r.path = path.replaceAll("^/+|/+$", "");
        r.host = ex.getRequestHeaders().getFirst("Host");
        form(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (ct.startsWith("multipart/") && b.find()) multipart(body, b.group(1), r);
        else if (ct.startsWith("image/")) r.file = body; // a picture sent as the whole body (card OCR service)
        else if (!ct.contains("json")) form(new String(body, StandardCharsets.UTF_8), r.p);
        return r;
    }

    private static void form(String s, Map<String, List<String>> into) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            into.computeIfAbsent(dec(k), x -> new ArrayList<>()).add(dec(v));
        }
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static void multipart(byte[] body, String boundary, Req r) {
        String s = new String(body, StandardCharsets.ISO_8859_1), d = "--" + boundary;
        for (int i = s.indexOf(d), next; i >= 0 && !s.startsWith("--", i + d.length()); i = next) {
            if ((next = s.indexOf(d, i + d.length())) < 0) break;
            String part = s.substring(i + d.length() + 2, Math.max(i + d.length() + 2, next - 2));
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = utf8(part.substring(0, h)), content = part.substring(h + 4);
            String name = attr(head, "name"), fileName = attr(head, "filename");
            if (fileName != null) { r.fileName = fileName; r.file = content.getBytes(StandardCharsets.ISO_8859_1); }
            else if (name != null) r.p.computeIfAbsent(name, x -> new ArrayList<>()).add(utf8(content));
        }
    }

    private static String utf8(String latin1) { return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8); }

    private static String attr(String head, String a) {
        Matcher m = Pattern.compile("[; ]" + a + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    // ---- routing ----

    private Object route(Req r) throws JSONException {
        String path = r.path;
        JSONObject me = tokens.get(r.get("authToken"));
        int slash = path.lastIndexOf('/');
        String act = path.substring(slash + 1), target = slash > 0 ? paths.get(path.substring(0, slash)) : null;
        if (target == null && act.equals("commonList") && store.containsKey(snake(r.get("moduleId")))) target = snake(r.get("moduleId"));
        if (act.equals("detailList") && store.containsKey(snake(r.get("module_id")))) target = snake(r.get("module_id")); // <main>/detailList lists the detail module
        if (!OPEN.contains(path) && !ROUTES.contains(path) && !ATTEND.contains(path) && !RECORD_ROUTES.contains(path) && !WORKBENCH.contains(path) && !DEVICES.contains(path)
                && (target == null || !ACTIONS.contains(act) && !RECORD_ACTIONS.contains(act) && !STEPS.contains(act))) throw new Fail(404, "未知接口: " + path);
        if (me == null && !OPEN.contains(path)) throw new Fail(401, "登录已失效，请重新登录");
        switch (path) {
            case "login/check":
                if (r.has("empId")) return new JSONObject().put("success", me != null && me.optString("id").equals(r.get("empId")));
                return ok(null).put("languages", db.getJSONArray("languages"));
            case "login/test": return ok(0);
            case "login": return login(r, account(r), true);
            case "login/zhldTicketLogin":
                return login(r, r.has("ticket") ? find(db.getJSONArray("accounts"), "ticket", r.get("ticket")) : null, false);
            case "logout": tokens.remove(r.get("authToken")); return ok(null);
            case "employee/modifyPassword": {
                JSONObject acc = null;
                for (JSONObject a : list(db.getJSONArray("accounts")))
                    if (a.optString("userId").equals(me.optString("userId")) && a.optString("account").equals(me.optString("userName"))) acc = a;
                if (acc == null || !acc.optString("password").equals(r.get("oldPassword"))) return fail("原密码错误");
                if (!r.has("newPassword") || !r.get("newPassword").equals(r.get("confirmNewPassword"))) return fail("两次输入的密码不一致");
                acc.put("password", r.get("newPassword")).remove("firstLogin");
                return ok(null);
            }
            case "user/users": return ok(db.getJSONArray("companies"));
            case "multiLanguageConfig/cacheMultiLanguage": {
                JSONObject t = db.getJSONObject("translations").optJSONObject(r.get("lang"));
                return ok(t == null ? new JSONObject() : t);
            }
            case "dataDict/cacheDataDict": return ok(db.getJSONObject("dataDicts"));
            case "dataDict/getItemText": {
                List<String> texts = new ArrayList<>();
                for (String v : r.get("item").split(",")) for (JSONObject o : dict(r.get("dict"))) if (o.optString("value").equals(v.trim())) texts.add(o.optString("text"));
                return ok(String.join(",", texts));
            }
            case "dataDict/listSubItems": {
                JSONArray a = new JSONArray();
                for (JSONObject o : dict(r.has("child") ? r.get("child") : r.get("parent")))
                    if (!r.has("item") || !o.has("parentValue") || o.optString("parentValue").equals(r.get("item"))) a.put(o);
                return ok(a);
            }
            case "userExpressCompany/listForUser": return ok(db.getJSONArray("expressCompanies"));
            case "model/moduleVersion": {
                JSONArray a = new JSONArray();
                JSONObject modules = db.getJSONObject("modules");
                for (String m : keys(modules)) {
                    JSONObject def = modules.getJSONObject(m);
                    a.put(new JSONObject().put("moduleId", m).put("version", def.optInt("version", 1)).put("ctrlName", def.optString("ctrlName", camel(m))));
                }
                return ok(a);
            }
            case "model/phone": return modulePhone(snake(r.get("moduleId")));
            case "menu/wbwywork": return db.getJSONObject("menus").getJSONArray("work");
            case "menu/work": return db.getJSONObject("menus").getJSONArray("support");
            case "menu/workImage": return copy(db.getJSONObject("workImages")).put("success", true);
            case "userPortal/mobileShowPortal": return ok(db.getJSONArray("portal"));
            case "report/agency": {
                JSONArray a = new JSONArray();
                for (JSONObject item : list(db.getJSONArray("agency")))
                    a.put(copy(item).put("size", count(item.getString("moduleId"), list(item.optJSONArray("searchCondition")))));
                return ok(a);
            }
            case "report/workBrief": {
                List<JSONObject> conds = conditions(r.get("searchCondition"));
                if (conds.isEmpty()) conds = List.of(cond("dateCreated", "ilike", "THIS_MONTH"));
                JSONArray a = new JSONArray();
                for (JSONObject m : statModules()) a.put(m.put("size", count(m.getString("moduleId"), conds)).put("searchCondition", new JSONArray(conds))); // each count with the conditions it was taken with
                return ok(a);
            }
            case "report/monthStat": {
                String per = r.has("searchParam") ? r.get("searchParam") : "THIS_MONTH";
                String prev = per.startsWith("THIS_") ? "LAST_" + per.substring(5) : per.equals("TODAY") ? "YESTERDAY" : null;
                JSONArray a = new JSONArray();
                for (JSONObject m : statModules()) {
                    String mod = m.getString("moduleId");
                    int n = count(mod, List.of(cond("dateCreated", "eq", per)), r.get("deptId"));
                    m.put("size", n);
                    if (prev != null) {
                        int p = count(mod, List.of(cond("dateCreated", "eq", prev)), r.get("deptId"));
                        m.put("proportion", (p == 0 ? (n > 0 ? 100 : 0) : Math.round((n - p) * 100.0 / p)) + "%").put("upDown", n >= p ? "up_arrow" : "down_arrow");
                    }
                    a.put(m);
                }
                return ok(a);
            }
            case "customUserPortal/fetchCustomUserPortalInfo": return ok(customPortal(r));
            case "aimPerformance/statAimPerformanceByMonthForPhone": return ok(null).put("aimPerformance", aimPerformance("THIS_MONTH", r.get("deptId")));
            case "saleTrend/index": {
                JSONObject aim = db.getJSONObject("salesAim");
                int year = LocalDate.now().getYear() - ("LAST_YEAR".equals(r.get("statDate")) ? 1 : 0);
                JSONArray a = new JSONArray();
                for (int m = 1; m <= 12; m++) {
                    String ym = String.format("%d-%02d", year, m);
                    double sum = 0;
                    for (JSONObject rec : store.getOrDefault(aim.getString("moduleId"), List.of()))
                        if (str(rec.opt(aim.getString("dateField"))).startsWith(ym) && (!r.has("deptId") || str(rec.opt("deptId")).equals(r.get("deptId"))))
                            sum += rec.optDouble(aim.getString("amountField"), 0);
                    a.put(new JSONObject().put("name", m + "月").put("value", sum));
                }
                return ok(a);
            }
            case "base/statisticFunnelRanking": {
                String mod = snake(r.get("moduleId")), stat = r.get("statField");
                JSONArray series = new JSONArray();
                for (JSONObject o : list(field(mod, r.get("groupField"), true).optJSONArray("options"))) {
                    double v = 0;
                    for (JSONObject rec : store.getOrDefault(mod, List.of()))
                        if (str(rec.opt(r.get("groupField"))).equals(o.optString("value"))) v += stat.isEmpty() ? 1 : rec.optDouble(stat, 0);
                    series.put(new JSONObject().put("id", o.opt("value")).put("name", o.opt("text")).put("value", v));
                }
                return ok(new JSONObject().put("seriesObj", series));
            }
            case "userField/moduleDoubleFieldList": {
                JSONArray a = new JSONArray();
                for (JSONObject f : list(db.getJSONObject("modules").getJSONObject(snake(r.get("moduleId"))).getJSONArray("fields")))
                    if (f.optString("xtype").equals("numberfield")) a.put(new JSONObject().put("name", f.opt("name")).put("label", f.opt("label")));
                return ok(a);
            }
            case "customUserPortal/searchDashboard": {
                String per = r.has("statDate") ? r.get("statDate") : "THIS_MONTH";
                JSONObject d = aimPerformance(per, "root".equals(r.get("searchDept")) ? "" : r.get("searchDept"));
                d.put("saleAimValue", d.getDouble("saleAimValue") * (per.endsWith("YEAR") ? 12 : per.endsWith("QUARTER") ? 3 : 1));
                return ok(d.put("rate", Math.round(d.getDouble("resultVal") * 10000 / d.getDouble("saleAimValue")) / 100.0));
            }
            case "dept/getCurrAndSubDeptsTree": return db.getJSONArray("depts");
            case "myTaskWF/list": r.p.put("assignee", List.of(me.optString("id"))); return list("my_task_wf", r, me); // only the tasks assigned to me
            case "myTaskWF/fetchAuditCondition": {
                JSONObject t = byId("my_task_wf", r.get("taskId"));
                if (t == null) return fail("任务不存在或已处理");
                JSONArray back = new JSONArray(); // the steps this process has passed, to roll back to
                Set<String> seen = new HashSet<>();
                for (JSONObject h : store.get("my_history_task_wf"))
                    if (h.optString("processInstanceId").equals(t.optString("processInstanceId")) && seen.add(h.optString("activityId")))
                        back.put(new JSONArray().put(h.optString("activityId")).put(h.optString("name")));
                return ok(null).put("condition", db.getJSONArray("auditConditions")).put("rollBackUserTasks", back);
            }
            case "myTaskWF/completeTask": return completeTasks(r, me);
            case "myTaskWF/sendReport": {
                JSONObject t = byId("my_task_wf", r.get("taskId"));
                if (t == null) return fail("任务不存在或已处理");
                for (String e : empIds(r.get("reportEmployee"))) newTask(t, e).put("taskType", 3);
                history(t, me, "抄送", r.get("reportComment"));
                return ok(null);
            }
            case "myTaskWF/delegateTasks": // type 2 hands the task over, type 1 adds a co-handler
                for (String id : ids(r.get("taskIds"))) {
                    JSONObject t = byId("my_task_wf", id);
                    if (t == null) return fail("任务不存在或已处理");
                    if ("2".equals(r.get("type"))) t.put("assignee", employee(r.get("delegateEmployee")));
                    else newTask(t, r.get("delegateEmployee")).put("delegateTaskType", "协办");
                }
                return ok(null);
            case "myTaskWF/claimTasks": case "myTaskWF/unClaimTasks": // taskIds (repeated, or "[1,2]"), or a form's ids / id
                for (String id : taskIds(r)) {
                    JSONObject t = byId("my_task_wf", id);
                    if (t != null) t.put("taskType", path.endsWith("/claimTasks") ? 2 : 1);
                }
                return ok(null);
            case "myHistoryTaskWF/list": { // by process (with its open steps, not yet ended), else the steps I handled
                List<String> procs = r.p.getOrDefault("processInstanceIds", List.of());
                JSONArray a = new JSONArray();
                for (JSONObject h : store.get("my_history_task_wf"))
                    if (procs.isEmpty() ? str(value(h, "assignee")).equals(me.optString("id")) : procs.contains(h.optString("processInstanceId"))) a.put(h);
                for (JSONObject t : procs.isEmpty() ? List.<JSONObject>of() : store.get("my_task_wf"))
                    if (procs.contains(t.optString("processInstanceId"))) a.put(copy(t).put("assigneeName", value(t, "assignee.name")).put("startTime", t.opt("createTime")));
                return ok(a).put("total", a.length());
            }
            case "process/searchProcessInstanceInfo": {
                List<JSONObject> all = new ArrayList<>(store.get("my_task_wf"));
                all.addAll(store.get("my_history_task_wf"));
                for (JSONObject t : all)
                    if (str(t.opt("objectId")).equals(r.get("id")) && str(value(t, "module.moduleId")).equals(snake(r.get("moduleId"))))
                        return ok(null).put("processDefinitionId", t.optString("processDefinitionId")).put("processInstanceId", t.optString("processInstanceId"))
                                .put("hisProcInstIds", new JSONArray());
                return fail("没有审批流程");
            }
            case "myTaskWF/getViewIdAndViewDataByTaskId": {
                JSONObject t = byId("my_task_wf", r.get("taskId"));
                if (t == null) return fail("任务不存在或已处理");
                String mod = str(value(t, "module.moduleId"));
                JSONObject rec = byId(mod, str(t.opt("objectId")));
                return ok(null).put("moduleId", mod).put("viewId", "").put("taskType", t.optInt("taskType"))
                        .put("viewData", rec == null ? new JSONObject() : rec).put("processNodeSet", new JSONObject().put("isAllowModifyForm", t.optBoolean("allowModify")))
                        .put("delegateTaskType", t.optString("delegateTaskType")).put("inquiryState", t.optString("inquiryState")).put("inquiryComment", t.optString("inquiryComment"));
            }
            case "bulletinReaders/view": {
                JSONObject rec = byId("bulletin_readers", r.get("id"));
                return rec == null ? fail("公告不存在") : ok(rec.put("isRead", true));
            }
            case "module/getOfflineModule": return ok(db.optJSONArray("offlineModules"));
            case "notify/toRead": {
                int n = 0;
                for (String id : ids(r.get("ids"))) { JSONObject rec = byId("notify", id); if (rec != null) { rec.put("isRead", true); n++; } }
                return ok(n);
            }
            case "notify/getUnreadNum": {
                int n = count("notify", List.of(cond("isRead", "eq", "false")));
                return ok(n).put("total", n);
            }
            case "base/batchAddLabel": {
                List<String> add = ids(r.get("labelValues"));
                int n = 0;
                for (String id : ids(r.get("ids"))) {
                    JSONObject rec = byId(snake(r.get("moduleId")), id);
                    if (rec == null) continue;
                    Set<String> have = new LinkedHashSet<>(labels(rec));
                    have.addAll(add);
                    rec.put("labels", new JSONArray(have));
                    n++;
                }
                return n == 0 ? fail("记录不存在") : ok(n);
            }
            case "customer/searchTransferObj": // the transfer form's fields: the new owner
                return ok(new JSONArray().put(copy(field("customer", "owner.name", false)).put("required", true)));
            case "customer/transfer": { // customerIds get the posted owner
                Map<String, List<String>> values = new LinkedHashMap<>(r.p);
                List<String> ids = values.remove("customerIds");
                return update("customer", ids.size() == 1 ? ids(ids.get(0)) : ids, values);
            }
            case "installTask/complete": if (r.has("taskIds")) { // the batch form completes each of taskIds
                Map<String, List<String>> values = new LinkedHashMap<>(r.p);
                List<String> ids = values.remove("taskIds");
                return update("install_task", ids.size() == 1 ? ids(ids.get(0)) : ids, values);
            } break;
            case "base/baseDelete": {
                List<JSONObject> recs = moduleStore(r.get("moduleId"));
                List<String> ids = ids(r.get("ids"));
                int before = recs.size();
                recs.removeIf(rec -> ids.contains(str(rec.opt("id"))));
                return before == recs.size() ? fail("记录不存在或已删除") : ok(before - recs.size());
            }
            case "base/judgeOptCondition": {
                String mod = snake(r.get("moduleId"));
                JSONObject rec = byId(mod, r.get("id")), op = find(db.getJSONObject("modules").getJSONObject(mod).getJSONArray("operation"), "id", r.get("operationId"));
                boolean off = rec != null && op != null && op.has("disableCondition");
                for (JSONObject c : off ? list(op.getJSONArray("disableCondition")) : List.<JSONObject>of()) off &= test(rec, c);
                return ok(off);
            }
            case "customer/fetch": return publicCustomer("fetch", r, me);
            case "publicCustomer/validateAllocateOrApplyLimit": case "publicCustomer/apply": case "publicCustomer/applyAudit":
            case "publicCustomer/allocation": case "publicCustomer/recover": return publicCustomer(act, r, me);
            case "base/replacePrintModel": {
                String mod = snake(r.get("moduleId"));
                JSONObject rec = byId(mod, r.get("id"));
                if (rec == null) return fail("记录不存在");
                JSONArray a = new JSONArray();
                for (JSONObject t : list(db.getJSONObject("printModels").optJSONArray(mod))) {
                    Matcher m = Pattern.compile("\\{([\\w.]+)}").matcher(t.getString("content"));
                    StringBuffer b = new StringBuffer();
                    while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(str(value(rec, m.group(1)))));
                    String file = "upload/print_" + mod + "_" + rec.opt("id") + "_" + t.opt("id") + ".txt";
                    files.put(file, m.appendTail(b).toString().getBytes(StandardCharsets.UTF_8));
                    a.put(new JSONObject().put("id", t.opt("id")).put("name", t.opt("name")).put("fileAddress", file));
                }
                return ok(a);
            }
            case "installTask/detailToTask": { // a task built from an install-order detail counts against the detail's num
                JSONObject detail = byId("install_order_detail", r.get("installOrderDetail.id"));
                if (detail == null) return fail("明细不存在");
                int n = toInt(r.get("num"), 1);
                if (n < 1 || detail.optInt("yzazrwnum") + n > detail.optInt("num")) return fail("数量超过明细可生成的数量");
                Map<String, List<String>> values = new LinkedHashMap<>(r.p);
                values.remove("installOrderDetail.id");
                Req task = new Req();
                task.p.putAll(values);
                JSONObject out = insert("install_task", task, me);
                if (out.optBoolean("success")) detail.put("yzazrwnum", detail.optInt("yzazrwnum") + n);
                return out;
            }
            case "base/callKuaiDi100": {
                JSONArray track = db.getJSONObject("expressTracks").optJSONArray(r.get("expressCompanyCode") + ":" + r.get("courierNumber"));
                return track == null ? fail("没有查到该单号的物流信息") : ok(track);
            }
            case "base/batchEdit": {
                String mod = snake(r.get("moduleId"));
                moduleStore(mod);
                Map<String, List<String>> values = new LinkedHashMap<>();
                for (JSONObject o : list(new JSONArray(r.get("data").isEmpty() ? "[]" : r.get("data"))))
                    values.computeIfAbsent(o.optString("fieldName"), x -> new ArrayList<>()).add(o.optString("fieldValue"));
                return update(mod, ids(r.get("ids")), values);
            }
            case "base/uniqueVerify": { // the record other than id already holding fieldValue in fieldName
                JSONObject held = holder(snake(r.get("moduleId")), r.get("id"), Map.of(r.get("fieldName"), r.get("fieldValue")));
                return held == null ? ok(null) : fail("").put("data", held);
            }
            case "base/associatedWeiyi": { // the same for several fields together ("values" {field: value})
                JSONObject v = new JSONObject(r.has("values") ? r.get("values") : "{}");
                Map<String, String> want = new HashMap<>();
                for (String k : keys(v)) want.put(k, str(v.opt(k)));
                return holder(snake(r.get("moduleId")), r.get("id"), want) == null ? ok(null) : fail("");
            }
            case "billCode/getBillCodeByModuleId": { // the module's prefix and the next serial after the stored codes starting with prefix + code
                String mod = snake(r.get("moduleId")), prefix = db.getJSONObject("modules").optJSONObject(mod) == null ? "" : db.getJSONObject("modules").getJSONObject(mod).optString("billPrefix");
                int n = 0;
                for (JSONObject rec : store.getOrDefault(mod, List.of())) if (str(rec.opt("decode")).startsWith(prefix + r.get("code"))) n++;
                return ok(null).put("prefixCode", prefix).put("serialNum", String.format("%04d", n + 1));
            }
            case "base/validateDetailRecord": { // every detail row needs the detail module's required fields
                JSONObject def = db.getJSONObject("modules").optJSONObject(snake(r.get("moduleId")));
                for (JSONObject row : list(new JSONArray(r.has("details") ? r.get("details") : "[]")))
                    for (JSONObject f : def == null ? List.<JSONObject>of() : list(def.getJSONArray("fields")))
                        if (f.optBoolean("required") && str(value(row, f.getString("name").split("\\.")[0])).isEmpty()) return fail("明细" + f.optString("label") + "不能为空");
                return ok(null);
            }
            case "documentBelonging/getEmployee": return ok(belonging(r));
            case "customerPrice/getCustomerPrice": case "customerPrice/getCustomerPriceAddress": return ok(customerPrices(r, me));
            case "salesOrgPrice/getSalesOrgPrice": { // [{productId, price}] of the sales org's stored prices
                JSONArray a = new JSONArray();
                for (String p : ids(r.get("productIds"))) {
                    JSONObject rec = null;
                    for (JSONObject x : recs("sales_org_price")) if (rec == null && str(value(x, "salesOrg")).equals(r.get("salesOrgId")) && str(value(x, "product")).equals(p)) rec = x;
                    if (rec != null) a.put(new JSONObject().put("productId", p).put("price", rec.opt("price")));
                }
                return ok(a);
            }
            case "base/getFormStatisticsValue": { // {targetField: value} of each statisticsFields entry over the records meeting searchCondition
                JSONObject out = new JSONObject();
                for (JSONObject f : list(new JSONArray(r.has("statisticsFields") ? r.get("statisticsFields") : "[]")))
                    out.put(f.getString("targetField"), stat(snake(r.get("moduleId")), f, conditions(r.get("searchCondition")), "true".equals(r.get("isIncludeUnderling")) ? null : me));
                return ok(out);
            }
            case "base/getStatFormulaVal": { // statFormula {moduleId, field, type, conditions}; a condition's paramField takes its value from formValues
                JSONObject f = new JSONObject(r.get("statFormula")), values = new JSONObject(r.has("formValues") ? r.get("formValues") : "{}");
                List<JSONObject> conds = list(f.optJSONArray("conditions"));
                for (JSONObject c : conds) if (c.has("paramField")) c.put("searchFieldValue", str(value(values, c.getString("paramField"))));
                return ok(stat(snake(f.optString("moduleId")), f, conds, null));
            }
            case "coefficient/getCoefficientValue": { // the stored coefficient whose code is searchParams
                for (JSONObject x : recs("coefficient")) if (x.optString("code").equals(r.get("searchParams"))) return ok(null).put("value", x.opt("value"));
                return fail("系数不存在: " + r.get("searchParams"));
            }
            case "base/uploadFile": {
                if (r.file == null) return fail("没有收到文件");
                String name = "upload/" + nextId++ + "_" + r.fileName.replaceAll("[^\\w.\\-]", "_");
                files.put(name, r.file);
                return ok(null).put("serverFile", name).put("orgName", r.fileName);
            }
            case "attendanceData/insert": case "attendanceData/update": return signAttendance(r, me);
            case "base/sendMobileAtdInfo": return ok(atdDay(me, LocalDate.now()));
            case "attendanceCalendar/sendMobileAttendanceCalendarInfo": return ok(atdDay(me, day(r.get("date"))));
            case "base/saveMobileAtdInfo": {
                JSONObject node = new JSONObject().put("atdTime", LocalDateTime.now().format(HM)).put("atdType", toInt(r.get("atdType"), 1));
                for (String k : List.of("location", "latitude", "longtitude", "remark", "photos")) node.put(k, r.get(k));
                mineOrNew("atd_punch", me, LocalDate.now().toString()).put("node" + r.get("time"), node);
                return ok(null);
            }
            case "supplementApply/saveMobileSupplementApplyInfo": {
                LocalDate d = day(r.get("atdTime"));
                if (d == null) return fail("请选择补卡时间");
                JSONObject rec = new JSONObject().put("id", nextId++).put("date", d.toString()).put("employee", emp(me));
                for (Map.Entry<String, List<String>> e : r.p.entrySet()) if (!RESERVED.contains(e.getKey())) rec.put(e.getKey(), e.getValue().get(0));
                recs("supplement_apply").add(rec);
                return ok(rec);
            }
            case "atdData/atdEmpMonth": return ok(atdMonth(me, r.get("month")));
            case "atdScheduleData/sendMobileAtdScheduleInfo": return ok(scheduleDay(me, LocalDate.now().toString()));
            case "atdScheduleData/saveMobileAtdScheduleInfo": case "atdScheduleData/updateAtdScheduleRemark": return scheduleSign(r, me);
            case "atdScheduleData/sendAtdScheduleBeforeTenDays": {
                JSONArray a = new JSONArray();
                for (JSONObject rec : recs("atd_schedule_data"))
                    if (str(value(rec, "employee.id")).equals(me.optString("id")) && !day(rec.getString("date")).isBefore(LocalDate.now().minusDays(10))) a.put(rec);
                return ok(a);
            }
            case "atdScheduleData/sendAtdScheduleByMonth": {
                JSONArray a = new JSONArray();
                LocalDate first = day(r.get("month") + "-01");
                for (LocalDate d = first; d.getMonth() == first.getMonth(); d = d.plusDays(1))
                    a.put(new JSONObject().put("date", d.toString()).put("timeSets", db.getJSONObject("attendance").getJSONArray("shifts")));
                return ok(a);
            }
            case "atdData/hwCheckState": {
                JSONObject rec = mine("atd_data", me, LocalDate.now().toString());
                return ok(rec == null ? new JSONObject() : rec);
            }
            case "atdData/insertHw": case "atdData/updateHw": {
                boolean first = path.endsWith("insertHw");
                JSONObject rec = first ? mine("atd_data", me, LocalDate.now().toString()) : byId("atd_data", r.get("id"));
                if (first ? rec != null : rec == null || rec.has("secondAtdTime")) return fail(first ? "今天已打过上班卡" : "没有可打下班卡的记录");
                if (first) rec = mineOrNew("atd_data", me, LocalDate.now().toString());
                String pre = first ? "first" : "second";
                rec.put(pre + "AtdTime", LocalDateTime.now().format(ISO)).put(pre + "Location", r.get("location")).put(pre + "Latitude", r.get("latitude"))
                        .put(pre + "Longtitude", r.get("longtitude")).put(pre + "Remark", r.get("remark")).put(pre + "Photo", r.get("photo"));
                return ok(rec).put("msg", first ? "上班打卡成功" : "下班打卡成功");
            }
            case "atdDataStat/atdDataBrowse": {
                JSONArray a = new JSONArray();
                for (JSONObject rec : recs("atd_data")) if (rec.getString("date").equals(str(day(r.get("date"))))) a.put(rec);
                return ok(a);
            }
            case "locus/batchInsert": {
                String s = r.has("datas") ? r.get("datas") : r.get("data");
                for (JSONObject pt : list(new JSONArray(s.isEmpty() ? "[]" : s)))
                    recs("locus").add(pt.put("id", nextId++).put("employee", emp(me)));
                return ok(null);
            }
            case "locus/detailInfoList": {
                String emp = r.has("empId") ? r.get("empId") : me.optString("id");
                List<JSONObject> pts = new ArrayList<>();
                for (JSONObject pt : recs("locus"))
                    if (str(value(pt, "employee.id")).equals(emp) && pt.optString("locusTime").startsWith(r.get("date"))) pts.add(pt);
                pts.sort(Comparator.comparing(pt -> pt.optString("locusTime")));
                return ok(new JSONArray(pts));
            }
            case "atdLocus/sendMobileAtdLocusGroup": return ok(new JSONArray().put(place(me)));
            case "customer/nearBySearch": {
                List<JSONObject> near = new ArrayList<>();
                double lat = Double.parseDouble(r.get("latitude")), lng = Double.parseDouble(r.get("longitude"));
                for (JSONObject c : recs("customer"))
                    if (c.has("latitude") && meters(lat, lng, c.getDouble("latitude"), c.getDouble("longitude")) <= db.getJSONObject("attendance").getDouble("nearbyMeters")) near.add(c);
                return ok(new JSONArray(near));
            }
            case "appVersion/newApp": return copy(db.getJSONObject("appVersion")).put("success", true);
            case "schedule/summaryList": { // the day summaries in the asked range, of the chosen owner
                JSONObject res = list("schedule_summary", r, me);
                JSONArray a = new JSONArray();
                for (JSONObject o : list(res.getJSONArray("data"))) if (!r.has("owner") || str(value(o, "owner")).equals(r.get("owner"))) a.put(o);
                return res.put("data", a).put("total", a.length());
            }
            case "customerFollow/sendMobileCustomerFollowInfo": { // visit plan: follow-ups whose next visit falls on the day
                JSONArray a = new JSONArray();
                for (JSONObject f : store.get("customer_follow"))
                    if (Objects.equals(day(f.optString("nextFollowDate")), day(r.get("date"))) && str(value(f, "owner")).equals(me.optString("id"))) a.put(f);
                return ok(a).put("total", a.length());
            }
            case "user/login": {
                JSONObject t = find(db.getJSONObject("trial").getJSONArray("accounts"), "userId", r.get("userId"));
                return t != null && t.optString("password").equals(r.get("password")) ? ok(null) : fail("账号或密码错误");
            }
            case "qiXinBao/searchList": { // enterprises whose name holds the keyword
                JSONArray out = new JSONArray();
                for (JSONObject e : list(db.getJSONArray("enterprises")))
                    if (!r.get("keyword").isEmpty() && e.optString("name").contains(r.get("keyword"))) out.put(new JSONObject().put("id", e.get("id")).put("name", e.get("name")));
                return ok(out);
            }
            case "qiXinBao/getDetailById": return enterpriseDetail(r.get("id"));
            case "qiXinBao/bindSaleLead": {
                JSONObject lead = byId("sales_lead", r.get("salesLead")), customer = byId("customer", r.get("customer"));
                if (lead == null || customer == null) return fail("线索或客户不存在");
                lead.put("customer", new JSONObject().put("id", customer.get("id")).put("name", customer.optString("name")));
                return ok(null);
            }
            case "cci_ai/service/v1/business_card": { // the card OCR service (fixed https host): the fields read off the picture in the body
                JSONObject c = card(r.file);
                return new JSONObject().put("code", c.length() > 0 ? 200 : 40000).put("message", c.length() > 0 ? "success" : "no text found").put("result", c);
            }
            case "base/ocrNLP": { // the uploaded picture (ocrFile[0].name) read as a business card: a customer with its contact
                JSONArray f = new JSONArray(r.has("ocrFile") ? r.get("ocrFile") : "[]");
                JSONObject c = card(f.length() > 0 ? files.get(f.getJSONObject(0).optString("name")) : null);
                if (c.length() == 0) return fail("未能识别图片内容");
                return ok(new JSONObject().put("name", c.opt("company")).put("phone", c.opt("telephone")).put("address", c.opt("address"))
                        .put("mobile1", c.opt("mobile")).put("position", c.opt("title")).put("email", c.opt("email")) // the person's, under the contact form's keys: the precise scan hands it this record
                        .put("contact",
                        new JSONObject().put("name", c.opt("name")).put("position", c.opt("title")).put("mobile1", c.opt("mobile")).put("email", c.opt("email"))));
            }
            case "virtualNumber/callOnline": return virtualNumber(r.get("telB"));
            case "employee/listAddressBook": { // the chat address book, a bare array of one page of employees
                JSONArray out = new JSONArray();
                List<JSONObject> emps = store.getOrDefault("employee", List.of());
                int limit = toInt(r.get("limit"), emps.size()), from = Math.max(0, toInt(r.get("page"), 1) - 1) * limit;
                for (JSONObject e : emps.subList(Math.min(from, emps.size()), Math.min(from + limit, emps.size())))
                    out.put(new JSONObject().put("id", e.get("id")).put("name", e.optString("name")).put("qxuid", e.optString("qxuid")).put("photo", e.optString("extendDocFile1")));
                return out;
            }
            case "loginMatch/phoneList": {
                JSONArray a = new JSONArray();
                for (JSONObject e : list(db.getJSONObject("trial").getJSONArray("editions")))
                    a.put(new JSONObject().put("loginEdition", e.opt("loginEdition")).put("label", e.opt("label")));
                return a;
            }
            case "user/loginTestPlatform": {
                JSONObject e = find(db.getJSONObject("trial").getJSONArray("editions"), "loginEdition", r.get("loginEdition"));
                return e == null ? fail("没有该体验版本") : ok(base(r) + "login?" + e.getString("params"));
            }
            default:
        }
        if (RECORD_ACTIONS.contains(act)) return recordAction(target, act, r, me);
        if (STEPS.contains(act)) return outsiteStep(target, act, r, me);
        switch (act) {
            case "insert": {
                JSONObject out = insert(target, r, me);
                if (out.optBoolean("success") && "0".equals(r.get("auditState"))) startAudit(target, out.getJSONObject("data"), me); // submitted, not temp-saved (10)
                return out;
            }
            case "update": case "complete": {
                List<String> ids = r.has("ids") ? ids(r.get("ids")) : List.of(r.get("id"));
                JSONObject out = update(target, ids, r.p);
                for (String id : out.optBoolean("success") ? ids : List.<String>of()) {
                    if ("0".equals(r.get("auditState")) && byId(target, id) != null) startAudit(target, byId(target, id), me);
                    if ("claimTask".equals(r.get("operationId"))) // 认领任务 of an unclaimed task's form submits the task's record: my unclaimed tasks on it are claimed
                        for (JSONObject t : store.get("my_task_wf"))
                            if (t.optInt("taskType") == 1 && taskOf(t, target, id) && str(value(t, "assignee")).equals(me.optString("id"))) t.put("taskType", 2);
                }
                return out;
            }
            default: return list(target, r, me);
        }
    }

    // ---- login ----

    private JSONObject account(Req r) throws JSONException {
        for (JSONObject a : list(db.getJSONArray("accounts"))) {
            boolean hit = r.has("email") ? a.optString("email").equalsIgnoreCase(r.get("email"))
                    : a.optString("userId").equals(r.get("userId")) && a.optString("account").equals(r.get("account"));
            if (hit) return a;
        }
        return null;
    }

    private JSONObject login(Req r, JSONObject acc, boolean checkPassword) throws JSONException {
        if (acc == null || checkPassword && !acc.optString("password").equals(r.get("password"))) return fail("账号或密码错误");
        JSONObject emp = byId("employee", str(acc.opt("employeeId")));
        if (emp == null) return fail("账号未关联员工");
        String token = UUID.randomUUID().toString().replace("-", "");
        JSONObject d = copy(db.getJSONObject("accountDefaults"))
                .put("id", emp.get("id")).put("name", emp.optString("name")).put("userId", acc.optString("userId"))
                .put("userName", acc.optString("account")).put("deptId", emp.optInt("deptId")).put("deptName", emp.optString("deptName"))
                .put("authToken", token).put("fileUrl", new JSONObject().put("HTTP_FILE_URL", base(r)));
        for (String k : keys(d)) { // the employee record's settings (gesture...) and the account's flags (isOffline, firstLogin) win
            if (emp.has(k)) d.put(k, emp.get(k));
            if (acc.has(k)) d.put(k, acc.get(k));
        }
        JSONObject own = acc.optJSONObject("accountData"); // settings of this account over the defaults
        for (String k : own == null ? List.<String>of() : keys(own)) d.put(k, own.get(k));
        tokens.put(token, d);
        return ok(d);
    }

    private String base(Req r) { return "http://" + (r.host == null ? "127.0.0.1:" + port() : r.host) + "/"; }

    // ---- module metadata ----

    /** A custom portal's details, each counted over its module's records by its own condition and the chosen date. */
    private JSONArray customPortal(Req r) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject d : list(db.getJSONObject("customPortals").optJSONArray(r.get("userPortal")))) {
            List<JSONObject> conds = new ArrayList<>(conditions(d.optString("statSearchCond")));
            if (r.has("statDate")) conds.add(r.has("endDate") ? new JSONObject().put("searchFieldName", d.optString("statDateField"))
                    .put("startDateFieldValue", r.get("statDate")).put("endDateFieldValue", r.get("endDate")) : cond(d.optString("statDateField"), "eq", r.get("statDate")));
            a.put(copy(d).put("val", count(snake(d.getString("mid")), conds)));
        }
        return a;
    }

    /** The monthly sales aim against the sum of the contract amounts signed in the period (optionally one department's). */
    private JSONObject aimPerformance(String period, String dept) throws JSONException {
        JSONObject aim = db.getJSONObject("salesAim");
        double done = 0;
        for (JSONObject rec : store.getOrDefault(aim.getString("moduleId"), List.of()))
            if (test(rec, cond(aim.getString("dateField"), "eq", period)) && (dept.isEmpty() || str(value(rec, "deptId")).equals(dept)))
                done += rec.optDouble(aim.getString("amountField"), 0);
        return new JSONObject().put("saleAimValue", aim.getDouble("monthAim")).put("resultVal", done);
    }

    private JSONObject modulePhone(String mod) throws JSONException {
        JSONObject def = db.getJSONObject("modules").optJSONObject(mod);
        if (def == null) return fail("模块未配置: " + mod);
        JSONObject out = copy(def).put("moduleId", mod);
        JSONArray views = out.getJSONArray("view");
        for (int i = 0; i < views.length(); i++) {
            JSONObject v = views.getJSONObject(i);
            v.put("fieldset", expand(mod, v.optJSONArray("fieldset"), false));
        }
        return ok(out.put("dictFields", expand(mod, out.optJSONArray("dictFields"), true)));
    }

    /** Replaces field names by the module's field definitions; for filters, dictionary fields get their options inline. */
    private JSONArray expand(String mod, JSONArray items, boolean withOptions) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            Object o = items.get(i);
            JSONObject f = o instanceof String ? field(mod, (String) o, true) : (JSONObject) o;
            if (f == null) continue;
            f = copy(f);
            if (withOptions && f.has("dataDictId") && !f.has("options")) f.put("options", new JSONArray(dict(f.getString("dataDictId"))));
            out.put(f);
        }
        return out;
    }

    /** The field definition named k, or (unless exact) the relation field whose name starts with "k.". */
    private JSONObject field(String mod, String k, boolean exact) throws JSONException {
        JSONObject def = db.getJSONObject("modules").optJSONObject(mod);
        for (JSONObject f : def == null ? List.<JSONObject>of() : list(def.getJSONArray("fields"))) {
            String n = f.optString("name");
            if (n.equals(k) || !exact && n.startsWith(k + ".")) return f;
        }
        return null;
    }

    private List<JSONObject> dict(String id) throws JSONException {
        JSONObject d = db.getJSONObject("dataDicts").optJSONObject(id);
        return d == null ? List.of() : list(d.getJSONArray("data"));
    }

    private List<JSONObject> statModules() throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = db.getJSONArray("statModules");
        for (int i = 0; i < a.length(); i++) {
            String m = a.getString(i);
            out.add(new JSONObject().put("moduleId", m).put("name", db.getJSONObject("modules").getJSONObject(m).optString("title", m)));
        }
        return out;
    }

    // ---- records ----

    private List<JSONObject> moduleStore(String moduleId) throws JSONException {
        List<JSONObject> recs = store.get(snake(moduleId));
        if (recs == null) throw new Fail(200, "模块不存在: " + moduleId);
        return recs;
    }

    private static final Set<String> RECORD_ROUTES = Set.of("base/judgeOptCondition", "customer/fetch", "publicCustomer/validateAllocateOrApplyLimit",
            "publicCustomer/apply", "publicCustomer/applyAudit", "publicCustomer/allocation", "publicCustomer/recover",
            "process/searchProcessInstanceInfo", "myHistoryTaskWF/list", "base/replacePrintModel", "base/callKuaiDi100", "installTask/detailToTask");
    /** Record operations served for any module as "<module>/<action>". */
    private static final Set<String> RECORD_ACTIONS = Set.of("transfer", "allocate", "receive", "refuse", "payCode");
    private static final int RECOVER_DAYS = 7;
    /** Field-work steps served for any module as "<module>/<step>". */
    private static final Set<String> STEPS = Set.of("signon", "depart", "reach", "signout");

    /**
     * A field-work step stamped on an outsite record with its time and battery level. On outsite_record it acts on the record
     * named by outsiteRecord (or id); signon without one starts a record. On another module it acts for each of its records
     * named by "<module>" (from the record screen) or ids (from the list): signon starts an outsite record linked to it under
     * that key, the other steps go to its latest outsite record not yet signed out, starting one when there is none.
     */
    private JSONObject outsiteStep(String mod, String step, Req r, JSONObject me) throws JSONException {
        String key = camel(mod), now = LocalDateTime.now().format(ISO);
        boolean own = mod.equals("outsite_record");
        List<String> given = new ArrayList<>(r.p.getOrDefault(key, List.of())); // the form's own field may come first, empty
        given.removeIf(String::isEmpty);
        List<String> named = r.has("ids") ? ids(r.get("ids")) : List.of(given.isEmpty() ? r.get("id") : given.get(given.size() - 1));
        JSONArray done = new JSONArray();
        for (String id : named) {
            JSONObject parent = own ? null : byId(mod, id), rec = own && !id.isEmpty() ? byId(mod, id) : null;
            if (own ? rec == null && !(id.isEmpty() && step.equals("signon")) : parent == null) return fail("记录不存在");
            for (JSONObject o : own || step.equals("signon") ? List.<JSONObject>of() : recs("outsite_record"))
                if (str(value(o, key)).equals(id) && !o.optString("state").equals("signout")) rec = o;
            if (rec == null) {
                JSONObject made = insert("outsite_record", r, me);
                if (!made.getBoolean("success")) return made;
                rec = made.getJSONObject("data");
            } else if (!step.equals("signon")) apply("outsite_record", rec, r.p);
            if (parent != null) rec.put(key, new JSONObject().put("id", parent.get("id")).put("name", parent.opt("name")));
            done.put(rec.put(step + "Time", now).put(step + "EleQuantity", r.get("eleQuantity")).put("state", step));
        }
        return ok(done.length() == 1 ? done.get(0) : done);
    }

    /**
     * transfer/allocate give the record to "owner"; receive/refuse set receiveState 1/2 (the receiver is the caller) and
     * take the task off the caller's pick list (myConfirm false);
     * payCode keeps a payment code file for the record's sumMoney and answers its address (no payment service here).
     */
    private JSONObject recordAction(String mod, String act, Req r, JSONObject me) throws JSONException {
        JSONObject rec = byId(mod, r.get("id"));
        if (rec == null) return fail("记录不存在");
        if (act.equals("payCode")) {
            String file = "upload/paycode_" + mod + "_" + rec.opt("id") + ".txt";
            files.put(file, ("pay:" + mod + ":" + rec.opt("id") + ":" + str(rec.opt("sumMoney"))).getBytes(StandardCharsets.UTF_8));
            return ok(null).put("httpFileUrl", base(r) + file);
        }
        if (act.equals("transfer") || act.equals("allocate")) {
            if (byId("employee", r.get("owner")) == null) return fail("请选择负责人");
            rec.put("owner", person(r.get("owner")));
        } else rec.put("receiveState", act.equals("receive") ? 1 : 2).put("receiver", person(me.optString("id"))).put("myConfirm", false);
        rec.put("dateUpdated", LocalDateTime.now().format(ISO));
        return ok(1);
    }

    /**
     * The public-customer pool; customerState 1 idle, 2 applied for, 3 allocated. fetch takes idle customers for the caller,
     * apply asks for them, applyAudit (isPass 1/2) gives them to the applicant or frees them, allocation gives idle ones to
     * ownerId, recover frees allocated ones; validateAllocateOrApplyLimit names those recovered less than RECOVER_DAYS ago.
     */
    private JSONObject publicCustomer(String act, Req r, JSONObject me) throws JSONException {
        List<JSONObject> recs = new ArrayList<>();
        for (String id : ids(r.get("customers"))) { JSONObject rec = byId("public_customer", id); if (rec != null) recs.add(rec); }
        if (recs.isEmpty()) return fail("客户不存在");
        if (act.equals("validateAllocateOrApplyLimit")) {
            List<String> names = new ArrayList<>();
            for (JSONObject rec : recs) {
                LocalDate d = day(rec.optString("recoverDate"));
                if (d != null && d.isAfter(LocalDate.now().minusDays(RECOVER_DAYS))) names.add(rec.optString("name"));
            }
            return ok(String.join(",", names)).put("recoverDays", RECOVER_DAYS);
        }
        String need = act.equals("applyAudit") ? "2" : act.equals("recover") ? "3" : "1";
        for (JSONObject rec : recs)
            if (!rec.optString("customerState").equals(need)) return fail(rec.optString("name") + (need.equals("1") ? "不是空闲客户" : need.equals("2") ? "没有在申请中" : "尚未分配，不能收回"));
        for (JSONObject rec : recs) {
            switch (act) {
                case "fetch": rec.put("owner", person(me.optString("id"))).put("customerState", "3"); break;
                case "apply": rec.put("applicant", person(me.optString("id"))).put("customerState", "2").put("applyNote", r.get("applyNote")); break;
                case "applyAudit":
                    if (r.get("isPass").equals("1")) rec.put("owner", rec.get("applicant")).put("customerState", "3");
                    else rec.put("customerState", "1");
                    rec.remove("applicant");
                    break;
                case "allocation":
                    if (byId("employee", r.get("ownerId")) == null) return fail("请选择负责人");
                    rec.put("owner", person(r.get("ownerId"))).put("customerState", "3");
                    break;
                default: rec.remove("owner"); rec.put("customerState", "1").put("recoverDate", LocalDateTime.now().format(ISO));
            }
        }
        return ok(recs.size());
    }

    private JSONObject person(String id) throws JSONException {
        JSONObject e = byId("employee", id);
        return new JSONObject().put("id", typed(id)).put("name", e == null ? "" : e.optString("name"));
    }

    /**
     * Business-card OCR stand-in: no text recognition here, but a picture can carry its text as a strip of 8x8-pixel
     * gray cells, row by row, each cell half a byte (gray = nibble * 16 + 8, high half first) up to a zero byte: the
     * UTF-8 lines printed on the card. Lines "手机 …", "电话 …", "邮箱 …", "地址 …" give mobile, telephone, email,
     * address; a line naming a 公司 the company; the first other line the name, the next the title. Any other picture
     * (no cells, a dark one) reads as no text.
     */
    private static JSONObject card(byte[] image) throws JSONException {
        JSONObject out = new JSONObject();
        java.awt.image.BufferedImage img = null;
        try { img = image == null ? null : javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(image)); } catch (IOException e) { /* unreadable: no text */ }
        java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
        cells:
        for (int y = 4, half = -1; img != null && y < img.getHeight(); y += 8)
            for (int x = 4; x < img.getWidth(); x += 8) {
                int n = Math.min(15, (img.getRGB(x, y) & 0xff) / 16);
                if (half < 0) { half = n; continue; }
                if ((half << 4 | n) == 0) break cells;
                text.write(half << 4 | n);
                half = -1;
            }
        Map<String, String> labels = Map.of("手机", "mobile", "电话", "telephone", "邮箱", "email", "地址", "address");
        for (String line : text.toString(StandardCharsets.UTF_8).split("\n")) {
            String l = line.trim(), label = l.length() > 2 ? labels.get(l.substring(0, 2)) : null;
            if (l.isEmpty()) continue;
            if (label != null) out.put(label, l.substring(2).replaceFirst("^[:：\\s]+", ""));
            else if (l.contains("公司") && !out.has("company")) out.put("company", l);
            else if (!out.has("name")) out.put("name", l);
            else if (!out.has("title")) out.put("title", l);
        }
        return out;
    }

    private JSONObject byId(String mod, String id) {
        for (JSONObject rec : store.getOrDefault(mod, List.of())) if (str(rec.opt("id")).equals(id)) return rec;
        return null;
    }

    /** The labels (marks) a record carries. */
    private static List<String> labels(JSONObject rec) {
        JSONArray a = rec.optJSONArray("labels");
        return a == null ? List.of() : strings(a);
    }

    private JSONObject list(String mod, Req r, JSONObject me) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject rec : store.get(mod)) if (matches(mod, rec, r, me)) rows.add(rec);
        String sort = r.get("sort"), dir = r.has("dir") ? r.get("dir") : r.has("order") ? r.get("order") : r.has("main_module_id") ? "ASC" : "DESC"; // a record's detail rows as entered
        boolean desc = !"ASC".equalsIgnoreCase(dir);
        rows.sort((a, b) -> {
            int c = sort.isEmpty() ? 0 : compare(str(value(a, sort)), str(value(b, sort)));
            if (c == 0) c = compare(str(a.opt("id")), str(b.opt("id")));
            return desc ? -c : c;
        });
        int total = rows.size(), limit = "false".equals(r.get("isPaging")) ? -1 : toInt(r.get("limit"), -1);
        int start = r.get("start").matches("\\d+") ? toInt(r.get("start"), 0) : Math.max(0, toInt(r.get("page"), 1) - 1) * Math.max(limit, 0);
        JSONArray data = new JSONArray();
        for (int i = start; i < total && (limit < 0 || i < start + limit); i++) data.put(rows.get(i));
        return ok(data).put("total", total).put("summary", summary(mod, rows));
    }

    /** [{fieldName, summary}]: the sum over rows of each field the module's list view (<camel>MList) names in summaryFields. */
    private JSONArray summary(String mod, List<JSONObject> rows) throws JSONException {
        JSONObject def = db.getJSONObject("modules").optJSONObject(mod);
        JSONObject view = def == null ? null : find(def.getJSONArray("view"), "viewId", camel(mod) + "MList");
        JSONArray out = new JSONArray();
        for (String f : view == null || !view.has("summaryFields") ? List.<String>of() : strings(view.getJSONArray("summaryFields"))) {
            double sum = 0;
            for (JSONObject rec : rows) sum += isNum(str(value(rec, f))) ? Double.parseDouble(str(value(rec, f))) : 0;
            out.put(new JSONObject().put("fieldName", f).put("summary", sum));
        }
        return out;
    }

    private boolean matches(String mod, JSONObject rec, Req r, JSONObject me) throws JSONException {
        if (r.has("id") && !str(rec.opt("id")).equals(r.get("id"))) return false;
        if (r.has("object_id") && r.has("main_module_id") && !str(value(rec, camel(snake(r.get("main_module_id"))))).equals(r.get("object_id"))) return false;
        String q = r.get("searchValue").toLowerCase();
        if (!q.isEmpty()) {
            boolean hit = false;
            for (String f : textFields(mod, rec)) hit |= str(value(rec, f)).toLowerCase().contains(q);
            if (!hit) return false;
        }
        for (JSONObject c : conditions(r.get("searchCondition"))) if (!test(rec, c)) return false;
        if (r.has("searchLabelCondition") && Collections.disjoint(ids(r.get("searchLabelCondition")), labels(rec))) return false;
        if ("true".equals(r.get("onlySearchOwner")) && me != null && rec.has("owner") && !str(value(rec, "owner.id")).equals(me.optString("id")))
            return false;
        if (r.get("start").contains("-") && rec.has("planStartDate")) { // schedule calendar: start/end are dates such as 2024-3-1
            LocalDate from = day(r.get("start")), to = day(r.get("end"));
            LocalDate a = day(rec.optString("planStartDate")), b = rec.has("planEndDate") ? day(rec.optString("planEndDate")) : a;
            if (a == null || from != null && b.isBefore(from) || to != null && !a.isBefore(to)) return false;
        }
        for (Map.Entry<String, List<String>> e : r.p.entrySet()) { // fixed parameters naming a field filter by it
            String v = e.getValue().isEmpty() ? "" : e.getValue().get(0);
            if (!e.getKey().equals("id") && !v.isEmpty() && field(mod, e.getKey(), false) != null && !field(mod, e.getKey(), false).optString("xtype").equals("splitter") && !e.getValue().contains(str(value(rec, e.getKey()))))
                return false;
        }
        return true;
    }

    private List<String> textFields(String mod, JSONObject rec) throws JSONException {
        List<String> out = new ArrayList<>();
        JSONObject def = db.getJSONObject("modules").optJSONObject(mod);
        if (def == null) { out.addAll(keys(rec)); return out; }
        for (JSONObject f : list(def.getJSONArray("fields")))
            if (f.optString("xtype").matches("text.*field|selectlist.*field")) out.add(f.getString("name"));
        return out;
    }

    private int count(String mod, List<JSONObject> conds) throws JSONException { return count(mod, conds, ""); }

    /** The records meeting conds of department dept (see deptOf), of any department when dept is empty. */
    private int count(String mod, List<JSONObject> conds, String dept) throws JSONException {
        int n = 0;
        outer:
        for (JSONObject rec : store.getOrDefault(mod, List.of())) {
            for (JSONObject c : conds) if (!test(rec, c)) continue outer;
            if (!dept.isEmpty() && !dept.equals(deptOf(rec))) continue;
            n++;
        }
        return n;
    }

    /** A record's department: its own deptId, else its owner's. */
    private String deptOf(JSONObject rec) {
        JSONObject owner = byId("employee", str(value(rec, "owner")));
        return rec.has("deptId") ? str(rec.opt("deptId")) : owner == null ? "" : str(owner.opt("deptId"));
    }

    /**
     * The customer's stored prices (customer_price) of the products, for one address when customerAddress is sent. Plain
     * accounts get [productId, price] a product (the product's list price when none is stored); accounts with
     * isCustomerPriceAdvance get every quantity tier [productId, price, minNum, maxNum, "", "", extend values...].
     */
    private JSONArray customerPrices(Req r, JSONObject me) throws JSONException {
        String[] ext = r.get("extendField").isEmpty() ? new String[0] : r.get("extendField").split(";");
        JSONArray a = new JSONArray();
        for (String p : ids(r.get("product"))) {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject x : recs("customer_price"))
                if (str(value(x, "customer")).equals(r.get("customer")) && str(value(x, "product")).equals(p) && (!r.has("customerAddress") || str(value(x, "customerAddress")).equals(r.get("customerAddress")))) found.add(x);
            if (!me.optBoolean("isCustomerPriceAdvance")) {
                JSONObject rec = found.isEmpty() ? byId("product", p) : found.get(0);
                if (rec != null) a.put(new JSONArray().put(typed(p)).put(rec.opt("price")));
                continue;
            }
            for (JSONObject x : found) {
                JSONArray row = new JSONArray().put(p).put(str(x.opt("price"))).put(String.valueOf(x.opt("minNum"))).put(String.valueOf(x.opt("maxNum"))).put("").put("");
                for (String e : ext) row.put(str(value(x, e.substring(e.indexOf(':') + 1))));
                a.put(row);
            }
        }
        return a;
    }

    /** sum, avg or count of field f.field over the module's records meeting conds (with me: only the ones me owns or without owner). */
    private Object stat(String mod, JSONObject f, List<JSONObject> conds, JSONObject me) throws JSONException {
        double sum = 0;
        int n = 0;
        outer:
        for (JSONObject rec : store.getOrDefault(mod, List.of())) {
            for (JSONObject c : conds) if (!test(rec, c)) continue outer;
            if (me != null && rec.has("owner") && !str(value(rec, "owner")).equals(me.optString("id"))) continue;
            n++;
            sum += isNum(str(value(rec, f.optString("field")))) ? Double.parseDouble(str(value(rec, f.optString("field")))) : 0;
        }
        return f.optString("type").equals("count") ? n : f.optString("type").equals("avg") ? (n == 0 ? 0 : sum / n) : sum;
    }

    /** The owner and assist of the most specific doc_belong rule whose filled region fields all match the asked region. */
    private JSONObject belonging(Req r) throws JSONException {
        JSONObject best = null;
        int most = -1;
        for (JSONObject rule : recs("doc_belong")) {
            int n = 0;
            boolean hit = true;
            for (String k : List.of("province", "city", "county", "street")) {
                String want = rule.optString(k);
                if (want.isEmpty()) continue;
                if (want.equals(r.get(k))) n++; else hit = false;
            }
            if (hit && n > most) { best = rule; most = n; }
        }
        return best == null ? new JSONObject() : new JSONObject().put("owner", str(value(best, "owner.id"))).put("assist", str(value(best, "assist.id")));
    }

    private JSONObject holder(String mod, String id, Map<String, String> want) {
        outer:
        for (JSONObject rec : store.getOrDefault(mod, List.of())) {
            if (str(rec.opt("id")).equals(id)) continue;
            for (Map.Entry<String, String> e : want.entrySet()) if (!str(value(rec, e.getKey().split("\\.")[0])).equals(e.getValue())) continue outer;
            return rec;
        }
        return null;
    }

    private JSONObject insert(String mod, Req r, JSONObject me) throws JSONException {
        JSONObject rec = new JSONObject();
        apply(mod, rec, r.p);
        JSONObject def = db.getJSONObject("modules").optJSONObject(mod);
        for (JSONObject f : def == null ? List.<JSONObject>of() : list(def.getJSONArray("fields"))) {
            String base = f.getString("name").split("\\.")[0];
            if (base.equals("owner") && !rec.has("owner")) rec.put("owner", new JSONObject().put("id", me.get("id")).put("name", me.opt("name")));
            if (f.optBoolean("required") && str(rec.opt(base)).isEmpty()) return fail(f.optString("label") + "不能为空");
        }
        rec.put("id", nextId++).put("dateCreated", LocalDateTime.now().format(ISO));
        store.get(mod).add(rec);
        details(mod, rec, r.p);
        return ok(rec);
    }

    /** Ends tasks (approve, reject, roll back, answer) or acts on them (ask, co-handle, stage), writing each step to the history. */
    private JSONObject completeTasks(Req r, JSONObject me) throws JSONException {
        List<String> ids = r.p.getOrDefault("taskIds", List.of()).size() > 1 ? r.p.get("taskIds") : r.has("taskIds") ? ids(r.get("taskIds")) : List.of(r.get("taskId"));
        for (String id : ids) {
            JSONObject t = byId("my_task_wf", id);
            if (t == null) return fail("任务不存在或已处理");
            if (r.has("stagingComment")) { t.put("stagingComment", r.get("stagingComment")).put("stagingField", r.get("stagingField")); continue; }
            if (r.has("inquiryEmployee")) {
                for (String e : empIds(r.get("inquiryEmployee")))
                    newTask(t, e).put("inquiryState", "询问中").put("inquiryComment", r.get("inquiryComment")).put("parentTaskId", t.get("id"));
                history(t, me, "询问", r.get("inquiryComment"));
                continue;
            }
            if (r.has("delegateComment")) {
                for (String e : empIds(r.get("delegateEmployee"))) newTask(t, e).put("delegateTaskType", "协办");
                history(t, me, "协办", r.get("delegateComment"));
                continue;
            }
            store.get("my_task_wf").remove(t);
            if ("1".equals(r.get("isPass"))) { // the asked colleague answers
                JSONObject asker = byId("my_task_wf", str(t.opt("parentTaskId")));
                if (asker != null) asker.put("inquiryState", "询问完成").put("inquiryComment", r.get("inquiryComment")).put("answerComment", r.get("answerComment"));
                history(t, me, "回复", r.get("answerComment"));
            } else if (r.has("rollBackActivityId")) { // back to an earlier step, to whoever handled it
                history(t, me, "回退", r.get("comment"));
                for (JSONObject h : store.get("my_history_task_wf"))
                    if (h.optString("processInstanceId").equals(t.optString("processInstanceId")) && h.optString("activityId").equals(r.get("rollBackActivityId"))) {
                        newTask(t, str(value(h, "assignee"))).put("activityId", h.optString("activityId")).put("name", h.optString("name"));
                        break;
                    }
            } else {
                String label = r.get("audit_result_");
                for (int i = 0; i < db.getJSONArray("auditConditions").length(); i++)
                    if (db.getJSONArray("auditConditions").getJSONArray(i).getString(0).equals(label)) label = db.getJSONArray("auditConditions").getJSONArray(i).getString(1);
                history(t, me, label, r.get("comment"));
                JSONObject rec = byId(str(value(t, "module.moduleId")), str(t.opt("objectId")));
                if (rec != null && r.get("audit_result_").matches("同意|不同意")) rec.put("auditState", r.get("audit_result_").equals("同意") ? AUDIT_PASSED : AUDIT_REJECTED);
            }
        }
        return ok(ids.size());
    }

    /** auditState of a record: 10 temp-saved, 0 submitted (in audit), then the decision's. */
    private static final int AUDIT_PASSED = 1, AUDIT_REJECTED = 2;

    private static boolean taskOf(JSONObject t, String mod, String id) { return str(value(t, "module.moduleId")).equals(mod) && str(t.opt("objectId")).equals(id); }

    /**
     * A record submitted for audit gets a pending task shaped like the seeded ones (subject, module, objectId, submitter,
     * the step and approver of auditFlow) and a 提交 step in its process history; nothing while one of its tasks is open.
     */
    private void startAudit(String mod, JSONObject rec, JSONObject me) throws JSONException {
        for (JSONObject t : store.get("my_task_wf")) if (taskOf(t, mod, str(rec.opt("id")))) return;
        JSONObject flow = db.getJSONObject("auditFlow"), module = new JSONObject().put("moduleId", mod).put("moduleName", db.getJSONObject("modules").getJSONObject(mod).optString("title", mod));
        String now = LocalDateTime.now().format(ISO);
        JSONObject t = new JSONObject().put("id", nextId++).put("subject", module.getString("moduleName") + "审批：" + rec.optString("name")).put("module", module)
                .put("objectId", rec.get("id")).put("employee", emp(me)).put("taskType", 2).put("state", false).put("createTime", now).put("dateCreated", now)
                .put("assignee", employee(str(flow.opt("assignee")))).put("name", flow.optString("name")).put("activityId", "usertask2")
                .put("processDefinitionId", camel(mod) + "Audit");
        store.get("my_task_wf").add(t.put("processInstanceId", "p" + t.get("id")));
        store.get("my_history_task_wf").add(copy(t).put("id", nextId++).put("activityId", "usertask1").put("name", "提交申请").put("assignee", emp(me))
                .put("assigneeName", me.opt("name")).put("auditResult", "提交").put("comment", "").put("startTime", now).put("endTime", now).put("auditTime", now));
    }

    /** A pending copy of task t for another employee. */
    private JSONObject newTask(JSONObject t, String empId) throws JSONException {
        JSONObject n = copy(t).put("id", nextId++).put("assignee", employee(empId)).put("state", false).put("taskType", 2)
                .put("createTime", LocalDateTime.now().format(ISO)).put("dateCreated", LocalDateTime.now().format(ISO));
        n.remove("inquiryState");
        n.remove("delegateTaskType");
        store.get("my_task_wf").add(n);
        return n;
    }

    private void history(JSONObject t, JSONObject me, String result, String comment) throws JSONException {
        JSONObject h = copy(t).put("id", nextId++).put("taskId", t.get("id")).put("assignee", new JSONObject().put("id", me.get("id")).put("name", me.opt("name")))
                .put("assigneeName", me.opt("name")).put("auditResult", result).put("comment", comment).put("startTime", t.opt("createTime"))
                .put("endTime", LocalDateTime.now().format(ISO)).put("auditTime", LocalDateTime.now().format(ISO))
                .put("commentType", result.equals("询问") ? "inquiry" : result.equals("回复") ? "answer" : "");
        store.get("my_history_task_wf").add(h);
    }

    private JSONObject employee(String id) throws JSONException {
        JSONObject e = byId("employee", id);
        return new JSONObject().put("id", typed(id)).put("name", e == null ? "" : e.opt("name"));
    }

    /** Task ids as the claim callers send them: taskIds (repeated, or one "[1,2]"), else the claim form's ids or id. */
    private static List<String> taskIds(Req r) {
        List<String> out = new ArrayList<>();
        for (String v : r.p.getOrDefault(r.has("taskIds") ? "taskIds" : "ids", List.of())) out.addAll(ids(v));
        return out.isEmpty() && r.has("id") ? List.of(r.get("id")) : out;
    }

    /** Picked employees as the pickers send them: "[3],[7]" or "3". */
    private static List<String> empIds(String s) { return s.isEmpty() ? List.of() : Arrays.asList(s.replaceAll("[\\[\\]\" ]", "").split(",")); }

    private JSONObject update(String mod, List<String> ids, Map<String, List<String>> values) throws JSONException {
        int n = 0;
        for (String id : ids) {
            JSONObject rec = byId(mod, id);
            if (rec == null) continue;
            apply(mod, rec, values);
            details(mod, rec, values);
            rec.put("dateUpdated", LocalDateTime.now().format(ISO));
            n++;
        }
        return n == 0 ? fail("记录不存在") : ok(n);
    }

    /** Writes request values into a record, typed by the module's field definitions; relations become {id, name}. */
    private void apply(String mod, JSONObject rec, Map<String, List<String>> values) throws JSONException {
        for (Map.Entry<String, List<String>> e : values.entrySet()) {
            String k = e.getKey();
            if (RESERVED.contains(k) || k.isEmpty() || k.equals("dels") || k.endsWith("_dels")) continue;
            JSONObject f = field(mod, k, false);
            if (f != null && f.optString("xtype").equals("gridfield")) continue; // its rows are records of the detail module (details)
            JSONArray vals = new JSONArray();
            for (String v : e.getValue()) { Object o = convert(f, v); if (o != null) vals.put(o); }
            boolean multi = f != null && f.optString("xtype").contains("multi") && !f.optString("xtype").equals("multiselectfield"); // that one is sent as "a,b"
            JSONObject into = rec;
            if (k.contains(".")) { // a field of a related record, e.g. repairTasks.decode, is kept where the record is read: repairTasks -> decode
                String base = k.substring(0, k.indexOf('.'));
                into = rec.optJSONObject(base) != null ? rec.getJSONObject(base) : new JSONObject();
                rec.put(base, into);
                k = k.substring(k.indexOf('.') + 1);
            }
            if (vals.length() == 0) into.remove(k);
            else into.put(k, vals.length() == 1 && !multi ? vals.get(0) : vals);
        }
    }

    /**
     * A form's detail grid (gridfield, its rows as JSON): each row is stored as a record of the grid's module linked to the
     * parent under the parent module's name, as <detail>/list reads it back (main_module_id, object_id); rows with an id are
     * updated, new rows added, and the ids in <field>_dels ("dels" for a field named detail) removed.
     */
    private void details(String mod, JSONObject rec, Map<String, List<String>> values) throws JSONException {
        for (Map.Entry<String, List<String>> e : values.entrySet()) {
            JSONObject f = field(mod, e.getKey(), true);
            if (f == null || !f.optString("xtype").equals("gridfield") || !e.getValue().get(0).startsWith("[")) continue;
            String dm = snake(f.getString("moduleId"));
            JSONObject link = new JSONObject().put("id", rec.get("id")).put("name", rec.opt("name"));
            Set<String> seen = new HashSet<>(); // a row split into copies keeps its id once; the copies are new rows
            for (JSONObject row : list(new JSONArray(e.getValue().get(0)))) {
                Map<String, List<String>> vals = new HashMap<>();
                for (String k : keys(row)) vals.put(k, List.of(str(value(row, k))));
                JSONObject stored = seen.add(str(row.opt("id"))) ? byId(dm, str(row.opt("id"))) : null;
                if (stored == null) recs(dm).add(stored = new JSONObject().put("id", nextId++).put("dateCreated", LocalDateTime.now().format(ISO)));
                apply(dm, stored, vals);
                stored.put(camel(mod), link);
            }
            String dels = e.getKey().equals("detail") ? "dels" : e.getKey() + "_dels";
            for (String id : values.containsKey(dels) ? ids(values.get(dels).get(0)) : List.<String>of()) recs(dm).remove(byId(dm, id));
        }
    }

    // ---- attendance and field work ----

    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");

    private List<JSONObject> recs(String mod) { return store.computeIfAbsent(mod, k -> new ArrayList<>()); }

    private static JSONObject emp(JSONObject me) throws JSONException { return new JSONObject().put("id", me.get("id")).put("name", me.opt("name")); }

    /** The employee's record of one day in a store, or null. */
    private JSONObject mine(String mod, JSONObject me, String day) {
        for (JSONObject rec : recs(mod)) if (str(value(rec, "employee.id")).equals(me.optString("id")) && rec.optString("date").equals(day)) return rec;
        return null;
    }

    private JSONObject mineOrNew(String mod, JSONObject me, String day) throws JSONException {
        JSONObject rec = mine(mod, me, day);
        if (rec == null) recs(mod).add(rec = new JSONObject().put("id", nextId++).put("date", day).put("employee", emp(me)));
        return rec;
    }

    /** Metres between two points (haversine). */
    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The account's attendance place with its radius. */
    private static JSONObject place(JSONObject me) throws JSONException {
        JSONObject m = me.getJSONObject("attendanceModel");
        return new JSONObject().put("location", m.opt("location")).put("latitude", m.opt("latitude")).put("longtitude", m.opt("longtitude"))
                .put("maxDistance", m.opt("maxDistance"));
    }

    /** Sign in (insert) or out (update) of the AM/PM period; sign-out needs today's sign-in of that period. */
    private JSONObject signAttendance(Req r, JSONObject me) throws JSONException {
        boolean on = r.get("signType").equals("1");
        String period = r.get("signPeriod").equals("2") ? "Pm" : "Am", today = LocalDate.now().toString();
        JSONObject rec = on ? mineOrNew("attendance_data", me, today) : mine("attendance_data", me, today);
        if (!on && (rec == null || !rec.has("signOn" + period))) return fail("请先签到");
        long now = System.currentTimeMillis();
        for (Map.Entry<String, List<String>> e : r.p.entrySet()) if (e.getKey().startsWith("sign")) rec.put(e.getKey() + period, e.getValue().get(0));
        rec.put((on ? "signOn" : "signOff") + period, now);
        return ok(null).put("signOrSignOutDate", now).put("msg", on ? "签到成功" : "签退成功");
    }

    /** One day's clock-in nodes: on at startTime1 (late after it), off at endTime2 (early before it); missed past nodes, pending supplements. */
    private JSONObject atdDay(JSONObject me, LocalDate d) throws JSONException {
        JSONObject m = me.getJSONObject("attendanceModel"), rule = db.getJSONObject("attendance"), rec = mine("atd_punch", me, d.toString());
        JSONArray nodes = new JSONArray();
        for (int t = 1; t <= 2; t++) {
            String work = m.optString(t == 1 ? "startTime1" : "endTime2");
            JSONObject n = new JSONObject().put("time", t).put("title", (t == 1 ? "上班 " : "下班 ") + work).put("workTime", work);
            JSONObject c = rec == null ? null : rec.optJSONObject("node" + t);
            boolean applied = false;
            for (JSONObject s : recs("supplement_apply"))
                applied |= s.optString("date").equals(d.toString()) && str(value(s, "employee.id")).equals(me.optString("id")) && s.optString("time").equals("" + t);
            if (c != null) {
                for (String k : keys(c)) n.put(k, c.get(k));
                String at = c.getString("atdTime");
                n.put("atdState", t == 1 ? (at.compareTo(work) > 0 ? 2 : 1) : (at.compareTo(work) < 0 ? 3 : 1));
            } else if (applied) n.put("atdState", 5);
            else {
                boolean past = d.isBefore(LocalDate.now()) || d.equals(LocalDate.now()) && LocalDateTime.now().format(HM).compareTo(work) > 0;
                if (d.isBefore(LocalDate.now())) n.put("atdState", 4);
                n.put("isEnableSupplement", past);
            }
            nodes.put(n);
        }
        return new JSONObject().put("name", me.optString("name")).put("ruleName", rule.optString("ruleName")).put("date", d.toString())
                .put("isAllowOutOffice", rule.optBoolean("isAllowOutOffice")).put("atdLocus", new JSONArray().put(place(me))).put("nodes", nodes);
    }

    /** The month's counts, each with the days it happened. */
    private JSONArray atdMonth(JSONObject me, String month) throws JSONException {
        String[] titles = {"出勤天数", "迟到", "早退", "缺卡", "补卡申请"};
        List<JSONArray> days = new ArrayList<>();
        for (String t : titles) days.add(new JSONArray());
        LocalDate first = day(month + "-01");
        for (LocalDate d = first; d.getMonth() == first.getMonth() && !d.isAfter(LocalDate.now()); d = d.plusDays(1)) {
            boolean worked = false;
            for (JSONObject n : list(atdDay(me, d).getJSONArray("nodes"))) {
                int s = n.optInt("atdState");
                worked |= n.has("atdTime");
                int i = s == 2 ? 1 : s == 3 ? 2 : s == 4 ? 3 : s == 5 ? 4 : -1;
                if (i > 0) days.get(i).put(new JSONObject().put("text", n.getString("title")).put("date", d.toString()));
            }
            if (worked) days.get(0).put(new JSONObject().put("text", titles[0]).put("date", d.toString()));
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < titles.length; i++) out.put(new JSONObject().put("title", titles[i]).put("value", days.get(i).length()).put("days", days.get(i)));
        return out;
    }

    /** The employee's shift day, created from the configured shifts on first use. */
    private JSONObject scheduleDay(JSONObject me, String day) throws JSONException {
        JSONObject rec = mine("atd_schedule_data", me, day);
        if (rec == null) rec = mineOrNew("atd_schedule_data", me, day).put("name", db.getJSONObject("attendance").optString("ruleName"))
                .put("atdLocus", new JSONArray().put(place(me))).put("timeSets", new JSONArray(db.getJSONObject("attendance").getJSONArray("shifts").toString()));
        return rec;
    }

    /** Shift clock-in (refused outside every place's radius; late/early against the shift times) or its remark. */
    private JSONObject scheduleSign(Req r, JSONObject me) throws JSONException {
        JSONObject rec = byId("atd_schedule_data", r.get("id")), shift = null;
        for (JSONObject s : rec == null ? List.<JSONObject>of() : list(rec.getJSONArray("timeSets"))) if (str(s.opt("id")).equals(r.get("timeSetId"))) shift = s;
        if (shift == null) return fail("班次不存在");
        boolean on = r.get("isShiftsOn").equals("true");
        String pre = on ? "signIn" : "signOut";
        if (r.has("remark")) { shift.put(pre + "Remark", r.get("remark")); return ok(null); }
        JSONObject p = place(me);
        if (meters(Double.parseDouble(r.get("latitude")), Double.parseDouble(r.get("longtitude")), p.getDouble("latitude"), p.getDouble("longtitude")) > p.getDouble("maxDistance"))
            return fail("不在考勤范围内");
        String now = LocalDateTime.now().format(HM), limit = shift.getString(on ? "startTime" : "endTime");
        boolean off = on ? now.compareTo(limit) > 0 : now.compareTo(limit) < 0;
        shift.put(pre + "Time", now).put(pre + "Location", r.get("location")).put(pre + "AtdLocation", r.get("atdLocation"))
                .put(pre + "StateText", off ? (on ? "迟到" : "早退") : "正常");
        return ok(null);
    }

    private Object convert(JSONObject f, String v) throws JSONException {
        if (v.isEmpty() || v.equals("null")) return null;
        String x = f == null ? "" : f.optString("xtype").toLowerCase(), name = f == null ? "" : f.optString("name");
        if (name.contains(".") && f.has("moduleId")) {
            JSONObject rel = byId(snake(f.getString("moduleId")), v);
            String sub = name.substring(name.indexOf('.') + 1);
            JSONObject o = new JSONObject().put("id", typed(v));
            return rel == null ? o : o.put("name", rel.opt("name")).put(sub, rel.opt(sub));
        }
        if (x.equals("selectlisttreefield")) { // a node of the served tree (the departments), kept as {id, name}
            JSONObject node = node(db.getJSONArray("depts"), v);
            return new JSONObject().put("id", typed(v)).put("name", node == null ? "" : node.opt("text"));
        }
        switch (x) {
            case "timefield": return v.replace(' ', 'T');
            case "numberfield": return typed(v);
            case "togglefield": return v.equals("true") || v.equals("1");
            default: return v;
        }
    }

    private static JSONObject node(JSONArray tree, String id) throws JSONException {
        for (JSONObject n : list(tree)) {
            JSONObject hit = str(n.opt("id")).equals(id) ? n : node(n.optJSONArray("children"), id);
            if (hit != null) return hit;
        }
        return null;
    }

    // ---- search conditions ----

    private static List<JSONObject> conditions(String s) {
        if (s.isEmpty()) return List.of();
        try {
            return s.trim().startsWith("[") ? list(new JSONArray(s)) : List.of(new JSONObject(s));
        } catch (JSONException e) {
            throw new Fail(200, "searchCondition 格式错误");
        }
    }

    private static JSONObject cond(String name, String op, String value) throws JSONException {
        return new JSONObject().put("searchFieldName", name).put("searchFieldOperation", op).put("searchFieldValue", value);
    }

    private boolean test(JSONObject rec, JSONObject c) throws JSONException {
        String name = c.has("searchFieldName") ? c.optString("searchFieldName") : c.has("fieldName") ? c.optString("fieldName") : c.optString("name");
        String op = (c.has("searchFieldOperation") ? c.optString("searchFieldOperation") : c.has("operator") ? c.optString("operator") : c.optString("operation", "eq")).toLowerCase().replace(" ", "");
        Object want = c.has("searchFieldValue") ? c.opt("searchFieldValue") : c.has("userFieldValue") ? c.opt("userFieldValue") : c.opt("value");
        String have = str(value(rec, name)), w = str(want);
        if (c.has("startDateFieldValue") || c.has("endDateFieldValue")) {
            String from = c.optString("startDateFieldValue"), to = c.optString("endDateFieldValue");
            return !have.isEmpty() && (from.isEmpty() || compare(have, from) >= 0) && (to.isEmpty() || compare(have, dayEnd(to)) <= 0);
        }
        if (op.startsWith("is")) op = op.substring(2);
        boolean neg = op.equals("ne") || op.startsWith("not");
        if (neg) op = op.equals("ne") ? "eq" : op.substring(3);
        boolean res;
        if (PERIOD.matcher(w).matches()) res = inPeriod(have, w);
        else switch (op) {
            case "ilike": case "like": res = have.toLowerCase().contains(w.toLowerCase()); break;
            case "in": {
                res = false;
                List<String> opts = want instanceof JSONArray ? strings((JSONArray) want) : Arrays.asList(w.replaceAll("^\\[|]$", "").split(","));
                for (String o : opts) res |= same(have, o.trim().replaceAll("^\"|\"$", ""));
                break;
            }
            case "ge": res = !have.isEmpty() && compare(have, w) >= 0; break;
            case "gt": res = !have.isEmpty() && compare(have, w) > 0; break;
            case "le": res = !have.isEmpty() && compare(have, dayEnd(w)) <= 0; break;
            case "lt": res = !have.isEmpty() && compare(have, w) < 0; break;
            case "null": res = have.isEmpty(); break;
            default: res = same(have, w);
        }
        return res != neg;
    }

    private static boolean same(String have, String want) {
        if (have.isEmpty() && want.equals("false")) return true;
        return isNum(have) && isNum(want) ? Double.parseDouble(have) == Double.parseDouble(want) : have.equalsIgnoreCase(want);
    }

    /** An enterprise's details; type 1 with customerId when a customer of that name is already stored. */
    private JSONObject enterpriseDetail(String id) throws JSONException {
        JSONObject e = find(db.getJSONArray("enterprises"), "id", id);
        if (e == null) return fail("没有查到该企业");
        JSONObject out = copy(e).put("type", 0);
        for (JSONObject c : store.getOrDefault("customer", List.of()))
            if (c.optString("name").equals(e.optString("name"))) out.put("type", 1).put("customerId", str(c.opt("id")));
        return ok(out);
    }

    private final Map<String, String> virtualBindings = new HashMap<>();

    /** Binds the callee to a free number of the pool (or the one it already holds) and returns it as telX. */
    private JSONObject virtualNumber(String telB) throws JSONException {
        if (!telB.matches("[\\d\\-]{7,}")) return fail("被叫号码格式错误");
        String telX = virtualBindings.get(telB);
        for (String x : strings(db.getJSONArray("virtualNumbers"))) if (telX == null && !virtualBindings.containsValue(x)) telX = x;
        if (telX == null) return fail("没有空闲的小号");
        virtualBindings.put(telB, telX);
        return ok(null).put("telX", telX).put("optType", 1);
    }

    private static int compare(String a, String b) {
        return isNum(a) && isNum(b) ? Double.compare(Double.parseDouble(a), Double.parseDouble(b)) : a.replace('T', ' ').compareTo(b.replace('T', ' '));
    }

    private static String dayEnd(String d) { return d.matches("\\d{4}-\\d{2}-\\d{2}") ? d + " 23:59:59" : d; }

    private static boolean inPeriod(String have, String key) {
        LocalDate d = day(have), t = LocalDate.now(), a;
        if (d == null) return false;
        switch (key) {
            case "TODAY": return d.equals(t);
            case "YESTERDAY": return d.equals(t.minusDays(1));
            case "TOMORROW": return d.equals(t.plusDays(1));
            default:
        }
        int shift = key.startsWith("LAST") ? -1 : key.startsWith("NEXT") ? 1 : 0;
        LocalDate b;
        switch (key.substring(key.indexOf('_') + 1)) {
            case "WEEK": a = t.with(DayOfWeek.MONDAY).plusWeeks(shift); b = a.plusWeeks(1); break;
            case "MONTH": a = t.withDayOfMonth(1).plusMonths(shift); b = a.plusMonths(1); break;
            case "QUARTER": a = t.withDayOfMonth(1).withMonth((t.getMonthValue() - 1) / 3 * 3 + 1).plusMonths(3L * shift); b = a.plusMonths(3); break;
            default: a = t.withDayOfYear(1).plusYears(shift); b = a.plusYears(1);
        }
        return !d.isBefore(a) && d.isBefore(b);
    }

    /** The date at the start of a value such as 2024-03-01T10:00:00 or 2024-3-1. */
    private static LocalDate day(String s) {
        Matcher m = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2})").matcher(s);
        return m.find() ? LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), 1).plusDays(Integer.parseInt(m.group(3)) - 1) : null; // lenient: 2024-3-32 is April 1
    }

    // ---- JSON helpers ----

    /** A dotted path through nested objects; a related object stands for its id. */
    private static Object value(JSONObject rec, String path) {
        Object o = rec;
        for (String part : path.split("\\.")) o = o instanceof JSONObject ? ((JSONObject) o).opt(part) : null;
        return o instanceof JSONObject && ((JSONObject) o).has("id") ? ((JSONObject) o).opt("id") : o;
    }

    private static String str(Object o) {
        if (o == null || o == JSONObject.NULL) return "";
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) return String.valueOf(((Double) o).longValue());
        return o.toString();
    }

    private static boolean isNum(String s) { return s.matches("-?\\d+(\\.\\d+)?"); }

    private static Object typed(String v) {
        return v.matches("-?\\d{1,18}") ? (Object) Long.parseLong(v) : isNum(v) ? (Object) Double.parseDouble(v) : v;
    }

    private static int toInt(String s, int def) { return s.matches("-?\\d+") ? Integer.parseInt(s) : def; }

    private static List<String> ids(String s) {
        try {
            return strings(new JSONArray(s));
        } catch (JSONException e) {
            return s.isEmpty() ? List.of() : Arrays.asList(s.replaceAll("[\\[\\]\" ]", "").split(","));
        }
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(str(a.opt(i)));
        return out;
    }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.opt(i) instanceof JSONObject) out.add(a.optJSONObject(i));
        return out;
    }

    private static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }

    private static JSONObject find(JSONArray a, String key, String value) throws JSONException {
        for (JSONObject o : list(a)) if (str(o.opt(key)).equals(value)) return o;
        return null;
    }

    private static JSONObject copy(JSONObject o) throws JSONException { return new JSONObject(o.toString()); }

    private static JSONObject ok(Object data) throws JSONException {
        JSONObject o = new JSONObject().put("success", true).put("msg", "");
        return data == null ? o : o.put("data", data);
    }

    private static JSONObject fail(String msg) throws JSONException { return new JSONObject().put("success", false).put("msg", msg); }

    /** camelCase module id as used in URL paths, e.g. customer_follow -> customerFollow. */
    static String camel(String s) {
        if (s.equals("my_task_wf")) return "myTaskWF";
        StringBuilder b = new StringBuilder();
        boolean up = false;
        for (char c : s.toCharArray()) {
            if (c == '_') up = true;
            else { b.append(up ? Character.toUpperCase(c) : c); up = false; }
        }
        return b.toString();
    }

    /** snake_case module id, e.g. customerFollow -> customer_follow. */
    static String snake(String s) {
        if (s.equals("myTaskWF")) return "my_task_wf";
        return s.contains("_") ? s : s.replaceAll("([A-Z])", "_$1").toLowerCase();
    }
}
