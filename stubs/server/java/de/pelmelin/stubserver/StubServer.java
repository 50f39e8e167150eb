/*
 * Stand-in for the document server that the app talks to: a small HTTP server on 127.0.0.1 that
 * serves the JSON endpoints the client (de.pelmelin.scanviewlib.Scanview) calls, in the shape that
 * client code expects. Its state (users, sessions, document classes, user folders,
 * documents with items and notes, mails) is loaded from stubs/server/data.json and kept in memory;
 * changes are not written back. Endpoints are matched by the last path segment, so any base path
 * works (/sv/Login and /Login alike).
 */
package de.pelmelin.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class StubServer {

    /** Data file used by {@link #start(int)}, relative to the working directory (the project root). */
    public static final String DEFAULT_DATA_FILE = "stubs/server/data.json";

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final String FIELD_CLASS_NAME = "90000002";
    private static final String FIELD_MATCH_ALL = "90000027";
    private static final String FIELD_USER_FOLDER = "90000032";
    private static final String FOLDER_RECENT = "1";
    private static final String FOLDER_TRASH = "3";
    /** Page size when the request gives none (QuickSearch) or a non-positive one. */
    private static final int DEFAULT_PAGE_SIZE = 50;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private final JsonObject data;
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, JsonObject> fields = new HashMap<>();
    private final Map<String, JsonObject> classes = new LinkedHashMap<>();
    private final Map<String, String> classParents = new HashMap<>();
    private final Map<String, JsonObject> folders = new LinkedHashMap<>();
    private final Map<String, JsonObject> documents = new LinkedHashMap<>();
    private final Map<String, byte[]> itemBytes = new HashMap<>();
    private final Map<String, JsonObject> mails = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** Edit sequence per document ID; the highest is the most recently saved (folder "1"). */
    private final Map<String, Long> editSeq = new HashMap<>();
    private long lastEdit;
    private long nextId;

    private static final class Session {
        final String id = UUID.randomUUID().toString();
        final JsonObject user;
        Cursor search;
        Cursor folder;

        Session(JsonObject user) { this.user = user; }
    }

    /** Result list of a Search/QuickSearch or folder listing, handed out page by page. */
    private static final class Cursor {
        final String key;
        final List<String> ids;
        int pos;

        Cursor(String key, List<String> ids) { this.key = key; this.ids = ids; }
    }

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) { super(message); this.status = status; }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    // ---------------------------------------------------------------- start / stop

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer server = start(port, Path.of(args.length > 1 ? args[1] : DEFAULT_DATA_FILE));
        System.out.println("StubServer listening on http://127.0.0.1:" + server.port() + "/");
    }

    /** Starts a server with the default data file on the given loopback port (0 = any free port). */
    public static StubServer start(int port) throws IOException {
        return start(port, Path.of(DEFAULT_DATA_FILE));
    }

    public static StubServer start(int port, Path dataFile) throws IOException {
        StubServer server = new StubServer(port, dataFile);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private StubServer(int port, Path dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        load(dataFile.toAbsolutePath().getParent());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    private void load(Path baseDir) throws IOException {
        for (JsonElement u : data.getAsJsonArray("Users"))
            users.put(str(u.getAsJsonObject(), "Username"), u.getAsJsonObject());
        for (JsonElement f : data.getAsJsonArray("Fields"))
            fields.put(str(f.getAsJsonObject(), "ID"), f.getAsJsonObject());
        flattenTree(data.getAsJsonArray("DocClasses"), null, classes, classParents);
        flattenTree(data.getAsJsonArray("Folders"), null, folders, new HashMap<>());
        List<JsonObject> byDate = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("Documents")) {
            JsonObject doc = e.getAsJsonObject();
            documents.put(str(doc, "ID"), doc);
            byDate.add(doc);
            seeId(str(doc, "ID"));
            for (JsonElement n : doc.getAsJsonArray("Notes")) seeId(str(n.getAsJsonObject(), "ID"));
            for (JsonElement i : doc.getAsJsonArray("Items")) {
                JsonObject item = i.getAsJsonObject();
                seeId(str(item, "ID"));
                itemBytes.put(str(item, "ID"), Files.readAllBytes(baseDir.resolve(str(item, "File"))));
                for (JsonElement n : item.getAsJsonArray("Notes")) seeId(str(n.getAsJsonObject(), "ID"));
            }
        }
        byDate.sort(Comparator.comparing(d -> LocalDateTime.parse(str(d, "ModificationDate"), DATE_TIME)));
        for (JsonObject doc : byDate) editSeq.put(str(doc, "ID"), ++lastEdit);
        for (JsonElement m : data.getAsJsonArray("Mails")) {
            mails.put(str(m.getAsJsonObject(), "ID"), m.getAsJsonObject());
            seeId(str(m.getAsJsonObject(), "ID"));
        }
        nextId++;
    }

    private static void flattenTree(JsonArray nodes, String parent, Map<String, JsonObject> into, Map<String, String> parents) {
        for (JsonElement e : nodes) {
            JsonObject node = e.getAsJsonObject();
            into.put(str(node, "ID"), node);
            if (parent != null) parents.put(str(node, "ID"), parent);
            if (node.has("Children")) flattenTree(node.getAsJsonArray("Children"), str(node, "ID"), into, parents);
        }
    }

    private void seeId(String id) {
        if (id.matches("\\d{1,18}")) nextId = Math.max(nextId, Long.parseLong(id));
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The viewer page (file:// origin) posts JSON, so the browser asks first with OPTIONS.
            exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            if (exchange.getRequestMethod().equals("OPTIONS")) {
                exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "POST, GET, OPTIONS");
                exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type");
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            Reply reply;
            try {
                synchronized (this) {
                    reply = dispatch(name, exchange.getRequestHeaders(), body);
                }
            } catch (HttpError e) {
                reply = error(e.status, e.getMessage());
            } catch (RuntimeException e) {
                reply = error(400, "Bad request: " + e);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            exchange.getResponseBody().write(reply.body);
        } finally {
            exchange.close();
        }
    }

    private static Reply error(int status, String message) {
        String html = "<html><body>" + status + " " + message.replace("<", "&lt;") + "</body></html>";
        return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private Reply json(JsonObject o) {
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private Reply dispatch(String name, Headers headers, byte[] body) {
        switch (name) {
            case "version":
            case "Version":
                return new Reply(200, "text/plain; charset=utf-8", str(data, "Version").getBytes(StandardCharsets.UTF_8));
            case "GetFeatureInfo": {
                // sent without a body, so there are no credentials to check and no loginData to echo
                JsonObject out = new JsonObject();
                out.add("GetFeatureInfoResult", data.getAsJsonArray("Features").deepCopy());
                return json(out);
            }
            case "GetItemDataStream":
                return itemDataStream(parse(body));
            case "UploadItemData":
                return uploadItemData(headers, body);
            default:
                break;
        }
        JsonObject req = parse(body);
        Session session = authenticate(req, name.equals("Login"));
        JsonObject out = new JsonObject();
        JsonElement result = call(name, req, session, out);
        JsonObject reply = new JsonObject();
        reply.add(name + "Result", result);
        for (Map.Entry<String, JsonElement> extra : out.entrySet()) reply.add(extra.getKey(), extra.getValue());
        JsonObject loginData = req.getAsJsonObject("loginData").deepCopy();
        loginData.addProperty("SessionID", sessions.containsKey(session.id) ? session.id : "");
        reply.add("loginData", loginData);
        return json(reply);
    }

    private static JsonObject parse(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Checks Username/Password of the request's loginData (401 if wrong). A known SessionID of the
     * same user is kept; an empty or stale one (or any on Login) gets a fresh session.
     */
    private Session authenticate(JsonObject req, boolean login) {
        if (!req.has("loginData") || !req.get("loginData").isJsonObject())
            throw new HttpError(401, "Unauthorized: loginData missing");
        JsonObject loginData = req.getAsJsonObject("loginData");
        JsonObject user = users.get(str(loginData, "Username"));
        if (user == null || !str(user, "Password").equals(str(loginData, "Password")))
            throw new HttpError(401, "Unauthorized: wrong user name or password");
        Session session = login ? null : sessions.get(str(loginData, "SessionID"));
        if (session == null || session.user != user) {
            session = new Session(user);
            sessions.put(session.id, session);
        }
        return session;
    }

    private Session sessionById(String id) {
        Session session = sessions.get(id);
        if (session == null) throw new HttpError(401, "Unauthorized: unknown session");
        return session;
    }

    // ---------------------------------------------------------------- endpoints with loginData

    private JsonElement call(String name, JsonObject req, Session session, JsonObject out) {
        switch (name) {
            case "Login":
                return bool(true);
            case "Logout":
                sessions.remove(session.id);
                return bool(true);
            case "GetUserFolders": {
                JsonArray roots = new JsonArray();
                for (JsonElement f : data.getAsJsonArray("Folders"))
                    if (!f.getAsJsonObject().has("Special")) roots.add(folderJson(f.getAsJsonObject()));
                return roots;
            }
            case "GetUserFolder":
                return folderJson(folder(str(req, "userFolderId")));
            case "GetUserFavoritesUserFolder": {
                JsonArray list = new JsonArray();
                if (session.user.has("Favorites"))
                    for (JsonElement id : session.user.getAsJsonArray("Favorites")) {
                        JsonObject entry = new JsonObject();
                        entry.add("UserFolder", folderJson(folder(id.getAsString())));
                        list.add(entry);
                    }
                return list;
            }
            case "GetUserFolderDocuments": {
                String folderId = str(req, "userFolderId");
                session.folder = new Cursor(folderId, folderDocIds(folderId));
                return nextPage(session.folder, num(req, "numDocuments"));
            }
            case "GetUserFolderNextDocuments": {
                Cursor cursor = session.folder;
                if (cursor == null || !cursor.key.equals(str(req, "userFolderId"))) return new JsonArray();
                return nextPage(cursor, num(req, "numDocuments"));
            }
            case "GetUserFolderDocumentsByPage": {
                List<String> ids = folderDocIds(str(req, "userFolderId"));
                int size = pageSize(num(req, "numDocuments"));
                int from = Math.max(0, num(req, "pageNo") - 1) * size;
                JsonArray page = new JsonArray();
                for (int i = from; i < ids.size() && i < from + size; i++) page.add(documentJson(documents.get(ids.get(i))));
                out.addProperty("totalNumberOfDocuments", ids.size());
                return page;
            }
            case "GetDocClasses":
                return classTree(data.getAsJsonArray("DocClasses"));
            case "GetDocClass":
            case "GetDocClassWithFieldProperties":
                return docClassFull(docClass(str(req, "docClassId")));
            case "GetDocumentResultingPermission": {
                JsonObject doc = document(str(req, "documentId"));
                JsonObject permission = new JsonObject();
                permission.addProperty("AddItems", insertAllowed(str(doc, "DocClassID")) && !trashed(doc));
                return permission;
            }
            case "Search":
                return search(req, session);
            case "SearchNext":
                return session.search == null ? new JsonArray() : nextPage(session.search, num(req, "maxResults"));
            case "QuickSearch":
                return quickSearch(str(req, "searchValue"), session);
            case "GetDocument":
                return documentJson(document(str(req, "documentId")));
            case "SaveDocument":
                return saveDocument(req.getAsJsonObject("document"));
            case "DeleteDocument": {
                JsonObject doc = document(str(req, "documentId"));
                boolean toTrash = !req.has("moveToTrashBin") || req.get("moveToTrashBin").getAsBoolean();
                if (toTrash && !trashed(doc)) {
                    doc.addProperty("Trashed", true);
                } else {
                    documents.remove(str(doc, "ID"));
                    for (JsonElement item : doc.getAsJsonArray("Items")) itemBytes.remove(str(item.getAsJsonObject(), "ID"));
                }
                return bool(true);
            }
            case "DeleteItem": {
                JsonObject[] found = item(str(req, "itemId"));
                found[0].getAsJsonArray("Items").remove(found[1]);
                itemBytes.remove(str(found[1], "ID"));
                touch(found[0]);
                return bool(true);
            }
            case "GetDocumentNotes":
                return document(str(req, "documentId")).getAsJsonArray("Notes").deepCopy();
            case "SaveDocumentNote":
                return saveNote(document(str(req, "documentId")).getAsJsonArray("Notes"), req.getAsJsonObject("note"));
            case "DeleteDocumentNote":
                return deleteNote(document(str(req, "documentId")).getAsJsonArray("Notes"), str(req, "noteId"));
            case "GetItemNotes":
                return item(str(req, "itemId"))[1].getAsJsonArray("Notes").deepCopy();
            case "SaveItemNote":
                return saveNote(item(str(req, "itemId"))[1].getAsJsonArray("Notes"), req.getAsJsonObject("note"));
            case "DeleteItemNote":
                return deleteNote(item(str(req, "itemId"))[1].getAsJsonArray("Notes"), str(req, "noteId"));
            case "GetFieldProperties": {
                JsonObject docClass = docClass(str(req, "docClassId"));
                JsonArray list = new JsonArray();
                list.add(fieldJson(classField(docClass, str(req, "fieldId"))));
                return list;
            }
            case "GetFieldPropertiesWithData":
                return fieldPropertiesWithData(req);
            case "GetInboxMails":
                return mailList("Inbox");
            case "GetOutboxMails":
                return mailList("Outbox");
            case "GetReminder":
                return mailList("Reminder");
            case "GetMail": {
                JsonObject detail = mail(str(req, "mailId")).deepCopy();
                detail.remove("Box");
                detail.remove("DocumentIDs");
                if (!detail.has("WorkflowStamps")) detail.add("WorkflowStamps", new JsonArray());
                if (!detail.has("WorkflowHistory")) detail.add("WorkflowHistory", new JsonArray());
                return detail;
            }
            case "GetMailDocuments": {
                JsonArray list = new JsonArray();
                for (JsonElement id : mail(str(req, "mailId")).getAsJsonArray("DocumentIDs"))
                    if (documents.containsKey(id.getAsString())) list.add(documentJson(documents.get(id.getAsString())));
                return list;
            }
            case "ContinueWorkflow":
                return continueWorkflow(mail(str(req, "mailId")), str(req, "stampId"), session);
            case "DeleteMail":
                mails.remove(str(mail(str(req, "mailId")), "ID"));
                return bool(true);
            default:
                throw new HttpError(404, "Unknown endpoint " + name);
        }
    }

    /** The entry under this ID, or a 404 that names what was asked for. */
    private static JsonObject known(Map<String, JsonObject> entries, String id, String what) {
        JsonObject entry = entries.get(id);
        if (entry == null) throw new HttpError(404, "Unknown " + what + " " + id);
        return entry;
    }

    // ---------------------------------------------------------------- folders

    private JsonObject folder(String id) {
        return known(folders, id, "user folder");
    }

    private JsonObject folderJson(JsonObject folder) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", str(folder, "ID"));
        o.addProperty("Name", str(folder, "Name"));
        JsonArray children = new JsonArray();
        if (folder.has("Children"))
            for (JsonElement child : folder.getAsJsonArray("Children")) children.add(folderJson(child.getAsJsonObject()));
        o.add("ChildFolderList", children);
        o.addProperty("DocumentCount", folderDocIds(str(folder, "ID")).size());
        return o;
    }

    /** Documents of a folder: "1" = all not in the trash, most recently saved first; "3" = the trash. */
    private List<String> folderDocIds(String folderId) {
        folder(folderId);
        List<String> ids = new ArrayList<>();
        for (JsonObject doc : documents.values()) {
            boolean inFolder;
            if (folderId.equals(FOLDER_TRASH)) inFolder = trashed(doc);
            else if (folderId.equals(FOLDER_RECENT)) inFolder = !trashed(doc);
            else inFolder = !trashed(doc) && folderId.equals(str(doc, "Folder"));
            if (inFolder) ids.add(str(doc, "ID"));
        }
        if (folderId.equals(FOLDER_RECENT)) ids.sort(Comparator.comparing((String id) -> editSeq.get(id)).reversed());
        return ids;
    }

    private static int pageSize(int requested) {
        return requested > 0 ? requested : DEFAULT_PAGE_SIZE;
    }

    private JsonArray nextPage(Cursor cursor, int requested) {
        JsonArray page = new JsonArray();
        int size = pageSize(requested);
        while (page.size() < size && cursor.pos < cursor.ids.size()) {
            JsonObject doc = documents.get(cursor.ids.get(cursor.pos++));
            if (doc != null) page.add(documentJson(doc));
        }
        return page;
    }

    // ---------------------------------------------------------------- document classes and fields

    private JsonObject docClass(String id) {
        return known(classes, id, "document class");
    }

    private boolean insertAllowed(String classId) {
        JsonObject docClass = classes.get(classId);
        int type = docClass == null ? -1 : docClass.get("DocClassType").getAsInt();
        return docClass != null && docClass.get("Insert").getAsBoolean() && (type == 0 || type == 2 || type == 4);
    }

    private JsonArray classTree(JsonArray nodes) {
        JsonArray list = new JsonArray();
        for (JsonElement e : nodes) list.add(docClassJson(e.getAsJsonObject()));
        return list;
    }

    private JsonObject docClassJson(JsonObject docClass) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", str(docClass, "ID"));
        o.addProperty("Name", str(docClass, "Name"));
        o.add("DocClassType", docClass.get("DocClassType"));
        o.add("ChildClassList", classTree(docClass.getAsJsonArray("Children")));
        return o;
    }

    private JsonObject docClassFull(JsonObject docClass) {
        JsonObject o = docClassJson(docClass);
        JsonArray list = new JsonArray();
        for (JsonObject field : classFields(docClass)) list.add(fieldJson(field));
        o.add("FieldList", list);
        JsonObject permissions = new JsonObject();
        permissions.addProperty("Insert", insertAllowed(str(docClass, "ID")));
        o.add("Permissions", permissions);
        return o;
    }

    private List<JsonObject> classFields(JsonObject docClass) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : docClass.getAsJsonArray("Fields")) list.add(fields.get(id.getAsString()));
        return list;
    }

    private JsonObject classField(JsonObject docClass, String fieldId) {
        for (JsonObject field : classFields(docClass))
            if (str(field, "ID").equals(fieldId)) return field;
        throw new HttpError(404, "Field " + fieldId + " is not in document class " + str(docClass, "ID"));
    }

    /** A field of DocClassFull.FieldList; "ID" must stay the first key (the client regexes toString()). */
    private static JsonObject fieldJson(JsonObject field) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", str(field, "ID"));
        o.addProperty("Name", str(field, "Name"));
        o.add("FieldType", field.get("FieldType"));
        o.add("FieldGroup", field.get("FieldGroup"));
        o.addProperty("WordListType", field.has("WordListType") ? field.get("WordListType").getAsInt() : 0);
        o.add("SearchingProperties", fieldProps(field, false));
        o.add("CreatingProperties", fieldProps(field, mandatory(field)));
        o.add("IndexingProperties", fieldProps(field, mandatory(field)));
        return o;
    }

    private static boolean mandatory(JsonObject field) {
        return field.has("Mandatory") && field.get("Mandatory").getAsBoolean();
    }

    private static JsonObject fieldProps(JsonObject field, boolean mandatory) {
        JsonObject p = new JsonObject();
        p.addProperty("IndexEditControllerID", str(field, "Controller"));
        p.addProperty("DefaultValue", "");
        p.addProperty("MaxLength", field.has("MaxLength") ? field.get("MaxLength").getAsInt() : 255);
        p.addProperty("Mandatory", mandatory);
        p.addProperty("ReadOnly", false);
        p.addProperty("Unique", false);
        if (field.has("WordlistSQLInfo")) p.add("WordlistSQLInfo", field.get("WordlistSQLInfo").deepCopy());
        return p;
    }

    /** type: 1 search, 2 index, 3 create (mandatory only when indexing/creating). */
    private JsonObject fieldPropertiesWithData(JsonObject req) {
        JsonObject field = classField(docClass(str(req, "docClassId")), str(req, "fieldId"));
        JsonObject o = new JsonObject();
        o.addProperty("MaxLength", field.has("MaxLength") ? field.get("MaxLength").getAsInt() : 255);
        o.addProperty("Mandatory", num(req, "type") != 1 && mandatory(field));
        o.addProperty("WordListOnlyListValues", field.has("WordList"));
        o.addProperty("ReadOnly", false);
        o.addProperty("MultipleValues", false);
        JsonArray items = new JsonArray();
        if (field.has("WordList"))
            for (JsonElement row : field.getAsJsonArray("WordList")) {
                JsonObject item = new JsonObject();
                item.add("Values", row.deepCopy());
                items.add(item);
            }
        o.add("WordListItems", items);
        if (field.has("WordlistSQLInfo")) o.add("WordlistSQLInfo", field.get("WordlistSQLInfo").deepCopy());
        return o;
    }

    // ---------------------------------------------------------------- documents and items

    private JsonObject document(String id) {
        return known(documents, id, "document");
    }

    private static boolean trashed(JsonObject doc) {
        return doc.has("Trashed") && doc.get("Trashed").getAsBoolean();
    }

    /** Returns {document, item}. */
    private JsonObject[] item(String id) {
        for (JsonObject doc : documents.values())
            for (JsonElement e : doc.getAsJsonArray("Items"))
                if (str(e.getAsJsonObject(), "ID").equals(id)) return new JsonObject[] {doc, e.getAsJsonObject()};
        throw new HttpError(404, "Unknown item " + id);
    }

    private void touch(JsonObject doc) {
        doc.addProperty("ModificationDate", LocalDateTime.now().format(DATE_TIME));
        editSeq.put(str(doc, "ID"), ++lastEdit);
    }

    /** Value of a field in a document, including the system fields the client reads or searches. */
    private String fieldValue(JsonObject doc, String fieldId) {
        switch (fieldId) {
            case FIELD_CLASS_NAME: return str(classes.get(str(doc, "DocClassID")), "Name");
            case FIELD_USER_FOLDER: return str(doc, "Folder");
            case FIELD_MATCH_ALL: return str(doc, "ID");
            default: return str(doc.getAsJsonObject("Values"), fieldId);
        }
    }

    /** Class display name followed by the first three filled-in non-checkbox field values. */
    private String infoRow(JsonObject doc) {
        JsonObject docClass = classes.get(str(doc, "DocClassID"));
        StringBuilder row = new StringBuilder(str(docClass, "Name"));
        int shown = 0;
        for (JsonObject field : classFields(docClass)) {
            String value = fieldValue(doc, str(field, "ID"));
            if (shown < 3 && !value.isEmpty() && !"checkbox".equals(str(field, "Controller"))) {
                row.append(" | ").append(value);
                shown++;
            }
        }
        return row.toString();
    }

    private JsonObject documentJson(JsonObject doc) {
        JsonObject docClass = classes.get(str(doc, "DocClassID"));
        JsonObject o = new JsonObject();
        o.addProperty("ID", str(doc, "ID"));
        o.addProperty("DocClassID", str(doc, "DocClassID"));
        o.addProperty("InfoRow", infoRow(doc));
        o.addProperty("CreationDate", str(doc, "CreationDate"));
        o.addProperty("ModificationDate", str(doc, "ModificationDate"));
        JsonArray fieldList = new JsonArray();
        for (JsonObject field : classFields(docClass)) {
            JsonObject f = new JsonObject();
            f.addProperty("ID", str(field, "ID"));
            f.addProperty("Name", str(field, "Name"));
            f.addProperty("Value", fieldValue(doc, str(field, "ID")));
            f.add("FieldType", field.get("FieldType"));
            f.add("FieldGroup", field.get("FieldGroup"));
            f.add("IndexingProperties", fieldProps(field, mandatory(field)));
            fieldList.add(f);
        }
        fieldList.add(systemField(FIELD_CLASS_NAME, "Document class", fieldValue(doc, FIELD_CLASS_NAME)));
        fieldList.add(systemField(FIELD_USER_FOLDER, "User folder", fieldValue(doc, FIELD_USER_FOLDER)));
        o.add("FieldList", fieldList);
        JsonArray items = new JsonArray();
        for (JsonElement e : doc.getAsJsonArray("Items")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject i = new JsonObject();
            i.addProperty("ID", str(item, "ID"));
            i.addProperty("ItemName", str(item, "ItemName"));
            i.addProperty("FileExtension", str(item, "FileExtension"));
            i.addProperty("FileSize", itemBytes.get(str(item, "ID")).length);
            i.addProperty("CreationDate", str(item, "CreationDate"));
            i.addProperty("DocumentID", str(doc, "ID"));
            i.addProperty("DisplayLabel", str(item, "ItemName") + "." + str(item, "FileExtension"));
            items.add(i);
        }
        o.add("ItemList", items);
        return o;
    }

    private static JsonObject systemField(String id, String name, String value) {
        JsonObject f = new JsonObject();
        f.addProperty("ID", id);
        f.addProperty("Name", name);
        f.addProperty("Value", value);
        f.addProperty("FieldType", 0);
        f.addProperty("FieldGroup", 2);
        JsonObject props = new JsonObject();
        props.addProperty("IndexEditControllerID", "text");
        props.addProperty("ReadOnly", true);
        f.add("IndexingProperties", props);
        return f;
    }

    /**
     * New document when "ID" is absent (needs Insert), else an update of class, folder and the given
     * field values; either way each mandatory field of the class keeps a value, or nothing is stored.
     */
    private JsonObject saveDocument(JsonObject in) {
        if (in == null) throw new HttpError(400, "document missing");
        JsonObject doc = in.has("ID") ? document(str(in, "ID")) : null;
        String classId = str(in, "DocClassID");
        JsonObject docClass = classId.isEmpty() ? classes.get(str(doc, "DocClassID")) : docClass(classId);
        if (doc == null && !insertAllowed(str(docClass, "ID")))
            throw new HttpError(403, "No permission to create documents in class " + classId);
        // the value sent for a field wins over the one kept
        for (JsonObject field : classFields(docClass)) {
            String value = doc == null ? "" : str(doc.getAsJsonObject("Values"), str(field, "ID"));
            if (in.has("FieldList"))
                for (JsonElement e : in.getAsJsonArray("FieldList"))
                    if (str(e.getAsJsonObject(), "ID").equals(str(field, "ID")) && e.getAsJsonObject().has("Value"))
                        value = str(e.getAsJsonObject(), "Value");
            if (mandatory(field) && value.isEmpty()) throw new HttpError(400, "Mandatory field " + str(field, "Name") + " has no value");
        }
        if (doc != null) {
            doc.addProperty("DocClassID", str(docClass, "ID"));
        } else {
            doc = new JsonObject();
            doc.addProperty("ID", newId());
            doc.addProperty("DocClassID", classId);
            doc.addProperty("Folder", "");
            doc.addProperty("CreationDate", LocalDateTime.now().format(DATE_TIME));
            doc.add("Values", new JsonObject());
            doc.add("Notes", new JsonArray());
            doc.add("Items", new JsonArray());
            documents.put(str(doc, "ID"), doc);
        }
        String folderId = str(in, "MainUserFolderID");
        if (!folderId.isEmpty()) doc.addProperty("Folder", str(folder(folderId), "ID"));
        List<String> classFieldIds = new ArrayList<>();
        for (JsonObject field : classFields(docClass)) classFieldIds.add(str(field, "ID"));
        if (in.has("FieldList"))
            for (JsonElement e : in.getAsJsonArray("FieldList")) {
                JsonObject f = e.getAsJsonObject();
                if (classFieldIds.contains(str(f, "ID")) && f.has("Value"))
                    doc.getAsJsonObject("Values").addProperty(str(f, "ID"), str(f, "Value"));
            }
        touch(doc);
        return documentJson(doc);
    }

    private Reply itemDataStream(JsonObject req) {
        sessionById(str(req, "sessionID"));
        JsonObject item = item(str(req, "itemID"))[1];
        // every itemDownloadType (0 original, 3 with annotations burnt in, ...) gets the stored bytes
        return new Reply(200, mimeType(str(item, "FileExtension")), itemBytes.get(str(item, "ID")));
    }

    private Reply uploadItemData(Headers headers, byte[] body) {
        sessionById(header(headers, "SessionID"));
        JsonObject doc = document(header(headers, "documentId"));
        String name = header(headers, "ItemName");
        String extension;
        int dot = name.lastIndexOf('.');
        if (dot > 0 && name.length() - dot <= 6) {
            extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
            name = name.substring(0, dot);
        } else {
            extension = sniffExtension(body);
        }
        JsonObject item = new JsonObject();
        item.addProperty("ID", newId());
        item.addProperty("ItemName", name);
        item.addProperty("FileExtension", extension);
        item.addProperty("CreationDate", LocalDateTime.now().format(DATE_TIME));
        item.add("Notes", new JsonArray());
        doc.getAsJsonArray("Items").add(item);
        itemBytes.put(str(item, "ID"), body);
        touch(doc);
        JsonObject result = new JsonObject();
        result.addProperty("ID", str(item, "ID"));
        JsonObject out = new JsonObject();
        out.add("UploadItemDataResult", result);
        return json(out);
    }

    /** Header value; raw UTF-8 bytes (as the client may send for non-ASCII item names) are decoded. */
    private static String header(Headers headers, String name) {
        String value = headers.getFirst(name);
        if (value == null) return "";
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(value.getBytes(StandardCharsets.ISO_8859_1))).toString();
        } catch (CharacterCodingException e) {
            return value;
        }
    }

    /** File extension for an upload whose ItemName has none, from the leading bytes. */
    private static String sniffExtension(byte[] b) {
        String head = new String(b, 0, Math.min(b.length, 8), StandardCharsets.ISO_8859_1);
        if (head.startsWith("%PDF")) return "pdf";
        if (head.startsWith("\u0089PNG")) return "png";
        if (head.startsWith("\u00ff\u00d8")) return "jpg";
        if (head.startsWith("II*") || head.startsWith("MM\u0000*")) return "tif";
        if (head.startsWith("GIF8")) return "gif";
        for (byte x : b) if (x == 0) return "bin";
        return "txt";
    }

    private static String mimeType(String extension) {
        switch (extension.toLowerCase(Locale.ROOT)) {
            case "pdf": return "application/pdf";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "tif": case "tiff": return "image/tiff";
            case "txt": return "text/plain; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    // ---------------------------------------------------------------- search

    /**
     * Documents of the class and its sub-classes (not in the trash) whose fields match every
     * searchFields entry (any one with OrSearch). Empty values match everything.
     */
    private JsonArray search(JsonObject req, Session session) {
        String classId = str(req, "docClassID");
        List<String> classIds = new ArrayList<>();
        if (!classId.isEmpty()) {
            docClass(classId);
            for (String id : classes.keySet())
                for (String c = id; c != null; c = classParents.get(c))
                    if (c.equals(classId)) { classIds.add(id); break; }
        }
        JsonObject operators = req.has("searchOperators") ? req.getAsJsonObject("searchOperators") : new JsonObject();
        boolean or = operators.has("OrSearch") && operators.get("OrSearch").getAsBoolean();
        JsonArray criteria = req.has("searchFields") ? req.getAsJsonArray("searchFields") : new JsonArray();
        List<String> ids = new ArrayList<>();
        for (JsonObject doc : documents.values()) {
            if (trashed(doc) || (!classId.isEmpty() && !classIds.contains(str(doc, "DocClassID")))) continue;
            boolean all = true, any = false, anyCriterion = false;
            for (JsonElement e : criteria) {
                String want = str(e.getAsJsonObject(), "Value").trim();
                if (want.isEmpty()) continue;
                anyCriterion = true;
                boolean hit = matches(doc, str(e.getAsJsonObject(), "ID"), want);
                all &= hit;
                any |= hit;
            }
            if (or ? (any || !anyCriterion) : all) ids.add(str(doc, "ID"));
        }
        session.search = new Cursor("Search", ids);
        return nextPage(session.search, num(operators, "MaxResults"));
    }

    /**
     * ">", ">=", "<", "<=", "=" compare as number, date (dd.MM.yyyy) or text; "*" and "?" are
     * wildcards; otherwise number, date, counter and checkbox fields must be equal and text fields
     * contain the value (all ignoring case).
     */
    private boolean matches(JsonObject doc, String fieldId, String want) {
        String have = fieldValue(doc, fieldId);
        String op = want.startsWith(">=") || want.startsWith("<=") ? want.substring(0, 2)
                : want.startsWith(">") || want.startsWith("<") || want.startsWith("=") ? want.substring(0, 1) : "";
        if (!op.isEmpty()) {
            if (have.isEmpty()) return false;
            int cmp = compare(have, want.substring(op.length()).trim());
            switch (op) {
                case ">": return cmp > 0;
                case ">=": return cmp >= 0;
                case "<": return cmp < 0;
                case "<=": return cmp <= 0;
                default: return cmp == 0;
            }
        }
        if (want.contains("*") || want.contains("?")) {
            String regex = Pattern.quote(want).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL).matcher(have).matches();
        }
        JsonObject field = fields.get(fieldId);
        int type = field == null ? 0 : field.get("FieldType").getAsInt();
        if (type == 1 || type == 2 || type == 3 || type == 5 || (field != null && "checkbox".equals(str(field, "Controller"))))
            return compare(have, want) == 0;
        return have.toLowerCase(Locale.ROOT).contains(want.toLowerCase(Locale.ROOT));
    }

    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a.replace(',', '.')), Double.parseDouble(b.replace(',', '.')));
        } catch (NumberFormatException notNumbers) {
            try {
                return LocalDate.parse(a, DATE).compareTo(LocalDate.parse(b, DATE));
            } catch (RuntimeException notDates) {
                return a.compareToIgnoreCase(b);
            }
        }
    }

    /** Documents (not in the trash) whose InfoRow or any field value contains the text, ignoring case. */
    private JsonArray quickSearch(String value, Session session) {
        String want = value.trim().toLowerCase(Locale.ROOT);
        List<String> ids = new ArrayList<>();
        for (JsonObject doc : documents.values()) {
            if (trashed(doc)) continue;
            boolean hit = infoRow(doc).toLowerCase(Locale.ROOT).contains(want);
            for (Map.Entry<String, JsonElement> v : doc.getAsJsonObject("Values").entrySet())
                hit |= v.getValue().getAsString().toLowerCase(Locale.ROOT).contains(want);
            if (hit) ids.add(str(doc, "ID"));
        }
        session.search = new Cursor("QuickSearch", ids);
        return nextPage(session.search, DEFAULT_PAGE_SIZE);
    }

    // ---------------------------------------------------------------- notes

    /** Note with ID "" or without ID is added with a new ID; otherwise the note with that ID is updated. */
    private JsonElement saveNote(JsonArray notes, JsonObject note) {
        if (note == null) throw new HttpError(400, "note missing");
        String id = str(note, "ID");
        JsonObject target = null;
        if (id.isEmpty()) {
            target = new JsonObject();
            target.addProperty("ID", newId());
            notes.add(target);
        } else {
            for (JsonElement e : notes)
                if (str(e.getAsJsonObject(), "ID").equals(id)) target = e.getAsJsonObject();
            if (target == null) throw new HttpError(404, "Unknown note " + id);
        }
        target.addProperty("Name", str(note, "Name"));
        target.addProperty("NoteText", str(note, "NoteText"));
        return bool(true);
    }

    private JsonElement deleteNote(JsonArray notes, String id) {
        for (JsonElement e : notes)
            if (str(e.getAsJsonObject(), "ID").equals(id)) {
                notes.remove(e);
                return bool(true);
            }
        throw new HttpError(404, "Unknown note " + id);
    }

    // ---------------------------------------------------------------- mails

    private JsonObject mail(String id) {
        return known(mails, id, "mail");
    }

    private JsonArray mailList(String box) {
        JsonArray list = new JsonArray();
        for (JsonObject mail : mails.values()) {
            if (!box.equals(str(mail, "Box"))) continue;
            JsonObject entry = mail.deepCopy();
            for (String key : new String[] {"Box", "DocumentIDs", "WorkflowStamps", "WorkflowHistory"}) entry.remove(key);
            list.add(entry);
        }
        return list;
    }

    /** Applies a stamp: adds a history entry, drops the "Now at:" entry and the stamps, marks the workflow done. */
    private JsonElement continueWorkflow(JsonObject mail, String stampId, Session session) {
        if (!mail.get("IsWorkflowMail").getAsBoolean()) throw new HttpError(400, "Not a workflow mail");
        if (mail.get("WorkflowDone").getAsBoolean()) throw new HttpError(409, "Workflow already done");
        JsonObject stamp = null;
        for (JsonElement e : mail.getAsJsonArray("WorkflowStamps"))
            if (str(e.getAsJsonObject(), "ID").equals(stampId)) stamp = e.getAsJsonObject();
        if (stamp == null) throw new HttpError(404, "Unknown stamp " + stampId);
        JsonArray history = mail.getAsJsonArray("WorkflowHistory");
        for (int i = history.size() - 1; i >= 0; i--)
            if (str(history.get(i).getAsJsonObject(), "Date").startsWith("Now at:")) history.remove(i);
        JsonObject entry = new JsonObject();
        entry.addProperty("Action", str(stamp, "StampName"));
        entry.addProperty("User", session.user.has("FullName") ? str(session.user, "FullName") : str(session.user, "Username"));
        entry.addProperty("Date", LocalDateTime.now().format(DATE_TIME));
        history.add(entry);
        mail.add("WorkflowStamps", new JsonArray());
        mail.addProperty("WorkflowDone", true);
        mail.addProperty("WorkflowOverDue", false);
        return bool(true);
    }

    // ---------------------------------------------------------------- JSON helpers

    /** String value of a key; "" when the object or key is missing or null. */
    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Integer value of a key; 0 when missing or not a number. */
    private static int num(JsonObject o, String key) {
        try {
            return (int) Double.parseDouble(str(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonElement bool(boolean b) {
        return new JsonPrimitive(b);
    }
}
