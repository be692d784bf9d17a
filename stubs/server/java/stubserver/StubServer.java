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
            "appVersion/newApp", "user/login", "loginMatch/phoneList", "user/loginTestPlatform");
    /** Fixed paths served besides the open ones and the generic "<module>/<action>" ones. */
    private static final Set<String> ROUTES = Set.of("multiLanguageConfig/cacheMultiLanguage", "dataDict/cacheDataDict",
            "dataDict/getItemText", "dataDict/listSubItems", "userExpressCompany/listForUser", "model/moduleVersion", "model/phone",
            "base/uniqueVerify", "base/associatedWeiyi", "billCode/getBillCodeByModuleId", "base/validateDetailRecord",
            "menu/wbwywork", "menu/work", "menu/workImage", "userPortal/mobileShowPortal", "report/agency", "report/workBrief",
            "report/monthStat", "dept/getCurrAndSubDeptsTree", "myTaskWF/getViewIdAndViewDataByTaskId", "notify/toRead",
            "notify/getUnreadNum", "base/baseDelete", "base/batchEdit", "base/uploadFile", "logout", "employee/modifyPassword");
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
        if (!OPEN.contains(path) && !ROUTES.contains(path) && (target == null || !ACTIONS.contains(act))) throw new Fail(404, "未知接口: " + path);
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
                acc.put("password", r.get("newPassword"));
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
                for (JSONObject m : statModules()) a.put(m.put("size", count(m.getString("moduleId"), conds)));
                return ok(a);
            }
            case "report/monthStat": {
                String per = r.has("searchParam") ? r.get("searchParam") : "THIS_MONTH";
                String prev = per.startsWith("THIS_") ? "LAST_" + per.substring(5) : per.equals("TODAY") ? "YESTERDAY" : null;
                JSONArray a = new JSONArray();
                for (JSONObject m : statModules()) {
                    String mod = m.getString("moduleId");
                    int n = count(mod, List.of(cond("dateCreated", "eq", per)));
                    m.put("size", n);
                    if (prev != null) {
                        int p = count(mod, List.of(cond("dateCreated", "eq", prev)));
                        m.put("proportion", (p == 0 ? (n > 0 ? 100 : 0) : Math.round((n - p) * 100.0 / p)) + "%").put("upDown", n >= p ? "up_arrow" : "down_arrow");
                    }
                    a.put(m);
                }
                return ok(a);
            }
            case "dept/getCurrAndSubDeptsTree": return db.getJSONArray("depts");
            case "myTaskWF/getViewIdAndViewDataByTaskId": {
                JSONObject t = byId("my_task_wf", r.get("taskId"));
                if (t == null) return fail("任务不存在或已处理");
                String mod = str(value(t, "module.moduleId"));
                JSONObject rec = byId(mod, str(t.opt("objectId")));
                return ok(null).put("moduleId", mod).put("viewId", "").put("taskType", t.optInt("taskType"))
                        .put("viewData", rec == null ? new JSONObject() : rec);
            }
            case "notify/toRead": {
                int n = 0;
                for (String id : ids(r.get("ids"))) { JSONObject rec = byId("notify", id); if (rec != null) { rec.put("isRead", true); n++; } }
                return ok(n);
            }
            case "notify/getUnreadNum": {
                int n = count("notify", List.of(cond("isRead", "eq", "false")));
                return ok(n).put("total", n);
            }
            case "base/baseDelete": {
                List<JSONObject> recs = moduleStore(r.get("moduleId"));
                List<String> ids = ids(r.get("ids"));
                int before = recs.size();
                recs.removeIf(rec -> ids.contains(str(rec.opt("id"))));
                return before == recs.size() ? fail("记录不存在或已删除") : ok(before - recs.size());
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
            case "base/uploadFile": {
                if (r.file == null) return fail("没有收到文件");
                String name = "upload/" + nextId++ + "_" + r.fileName.replaceAll("[^\\w.\\-]", "_");
                files.put(name, r.file);
                return ok(null).put("serverFile", name).put("orgName", r.fileName);
            }
            case "appVersion/newApp": return copy(db.getJSONObject("appVersion")).put("success", true);
            case "user/login": {
                JSONObject t = find(db.getJSONObject("trial").getJSONArray("accounts"), "userId", r.get("userId"));
                return t != null && t.optString("password").equals(r.get("password")) ? ok(null) : fail("账号或密码错误");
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
        switch (act) {
            case "insert": return insert(target, r, me);
            case "update": case "complete": return update(target, r.has("ids") ? ids(r.get("ids")) : List.of(r.get("id")), r.p);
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
        tokens.put(token, d);
        return ok(d);
    }

    private String base(Req r) { return "http://" + (r.host == null ? "127.0.0.1:" + port() : r.host) + "/"; }

    // ---- module metadata ----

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

    private JSONObject byId(String mod, String id) {
        for (JSONObject rec : store.getOrDefault(mod, List.of())) if (str(rec.opt("id")).equals(id)) return rec;
        return null;
    }

    private JSONObject list(String mod, Req r, JSONObject me) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject rec : store.get(mod)) if (matches(mod, rec, r, me)) rows.add(rec);
        String sort = r.get("sort"), dir = r.has("dir") ? r.get("dir") : r.has("order") ? r.get("order") : "DESC";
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
        return ok(data).put("total", total).put("summary", new JSONArray());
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

    private int count(String mod, List<JSONObject> conds) throws JSONException {
        int n = 0;
        outer:
        for (JSONObject rec : store.getOrDefault(mod, List.of())) {
            for (JSONObject c : conds) if (!test(rec, c)) continue outer;
            n++;
        }
        return n;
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
        return ok(rec);
    }

    private JSONObject update(String mod, List<String> ids, Map<String, List<String>> values) throws JSONException {
        int n = 0;
        for (String id : ids) {
            JSONObject rec = byId(mod, id);
            if (rec == null) continue;
            apply(mod, rec, values);
            rec.put("dateUpdated", LocalDateTime.now().format(ISO));
            n++;
        }
        return n == 0 ? fail("记录不存在") : ok(n);
    }

    /** Writes request values into a record, typed by the module's field definitions; relations become {id, name}. */
    private void apply(String mod, JSONObject rec, Map<String, List<String>> values) throws JSONException {
        for (Map.Entry<String, List<String>> e : values.entrySet()) {
            String k = e.getKey();
            if (RESERVED.contains(k) || k.isEmpty()) continue;
            JSONObject f = field(mod, k, false);
            JSONArray vals = new JSONArray();
            for (String v : e.getValue()) { Object o = convert(f, v); if (o != null) vals.put(o); }
            boolean multi = f != null && f.optString("xtype").contains("multi") && !f.optString("xtype").equals("multiselectfield"); // that one is sent as "a,b"
            if (vals.length() == 0) rec.remove(k);
            else rec.put(k, vals.length() == 1 && !multi ? vals.get(0) : vals);
        }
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
        switch (x) {
            case "timefield": return v.replace(' ', 'T');
            case "numberfield": return typed(v);
            case "togglefield": return v.equals("true") || v.equals("1");
            default: return v;
        }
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
        return m.find() ? LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))) : null;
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
