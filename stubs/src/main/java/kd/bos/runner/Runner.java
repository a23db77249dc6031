/*
 * Stand-in for the host platform: the start. It plays the host's part for one call. It reads a
 * JSON run file: "context" (userId, orgId, userName, tenantId, accountId, rootOrgId), "data"
 * (entity -> rows to seed the store with; an object value is a referenced object, "_entity" names
 * its entity; an array of objects is an entry), "kinds" (declared property kinds), "files"
 * (file-service path -> text content), "appCache" (appId -> {key: value} put into the application
 * caches), "tables" (database table -> rows {column: value} for raw SQL), "serve" (path -> content served by a loopback link host;
 * "{{serve}}" in the run file stands for its address), "parameters", "operations", "controls",
 * and "call" ("class", "method", "args", and "types", the parameter type names, where overloads
 * take the same number of arguments). It creates the class as the platform would (no-argument
 * constructor; none for a static method; for an interface, an implementation that keeps its
 * default methods, as the form plugin that implements it; for an abstract class without abstract
 * methods, a subclass that overrides nothing, as the project's own subclass), calls the method with the JSON
 * arguments converted to the parameter types (a RequestContext parameter gets the run's context;
 * an IFormView or IDataModel gets a form view over the object given, "_parent" being the object of
 * its parent form's view, "_mobile": true making it a mobile view and "_customParams" the custom
 * parameters it was opened with; an IDataModel given as null the model of the IFormView argument, an
 * AbstractFormPlugin a plugin bound to a form view;
 * a queue MessageAcker gets an acker that records each ack or discard as an "mq" event; a
 * DynamicObjectCollection is an entry of an object, {"_entity", "_entry": name, name: rows}; an
 * ExtendedDataEntity[] is a batch of bills, [{"_entity", fields}]; in a Map argument a value
 * {"_entity", fields} is an object and a list of such values a list of objects; a page control
 * is {"key", "_view": object}, on a form view over the object), and prints as
 * JSON the result and what the
 * call saved, deleted, sent or showed; object and entry arguments are printed under "args" and
 * form views, and the pages open in the session, under "views" as the call left them (event
 * arguments under "args" too). A call on an
 * object may give "new" (the arguments of the constructor it is made with, printed under "new" as
 * the call left them), "fields" (fields of the
 * created object set first) and "before" (methods called on it first, [{"method", "args"}]); in a
 * bean argument an IFormView or IDataModel property given as {"_entity", fields} is a form view over
 * the object, printed under "views" too; any call may give "after" (methods called on an argument once the
 * call has returned, [{"arg": index, "method", "args"}], with "control": a key to act on that
 * control of a form view argument) and "filterOn" (an entity whose rows that meet a returned
 * QFilter are printed under "filtered").
 */
package kd.bos.runner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.MemStore;

public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Runner <run-file.json>");
            return;
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        JSONObject out = run(JSON.parseObject(text, Feature.OrderedField));
        System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect));
    }

    /** Runs one call as described by the run file's JSON and answers what the runner prints. */
    public static JSONObject run(JSONObject input) throws Exception {
        JSONObject serve = input.getJSONObject("serve");
        if (serve == null) {
            return call(input);
        }
        try (kd.bos.host.LinkHost host = new kd.bos.host.LinkHost(serve)) {
            return call(JSON.parseObject(input.toJSONString().replace("{{serve}}", host.base()), Feature.OrderedField));
        }
    }

    private static JSONObject call(JSONObject input) throws Exception {
        MemStore store = MemStore.reset();
        BEAN_VIEWS.get().clear();
        kd.bos.db.DB.reset();
        kd.bos.cache.ThreadCache.clear();
        kd.bos.entity.cache.AppCache.clear();
        kd.bos.host.FileStore.clear();
        store.setInput(input);
        seedFiles(input.getJSONObject("files"));
        seedAppCache(input.getJSONObject("appCache"));
        RequestContext ctx = context(input.getJSONObject("context"));
        RequestContext.set(ctx);
        declareKinds(input.getJSONObject("kinds"));
        seedTables(input.getJSONObject("tables"));
        JSONObject data = input.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object row : data.getJSONArray(entity)) {
                    DynamicObject obj = toObject(entity, (JSONObject) row);
                    store.table(entity).put(MemStore.normalize(obj.getPkValue()), obj);
                }
            }
        }
        JSONObject call = input.getJSONObject("call");
        Class<?> type = Class.forName(call.getString("class"));
        JSONArray args = call.getJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args");
        // "types" (optional): the parameter type names, to pick one of several overloads.
        Method method = call.containsKey("types")
                ? type.getDeclaredMethod(call.getString("method"), typesOf(call.getJSONArray("types")))
                : find(type, call.getString("method"), args.size());
        method.setAccessible(true);
        Object target = null;
        List<Object> made = new ArrayList<>();
        if (!Modifier.isStatic(method.getModifiers()) && type.isInterface()) {
            // An interface of default methods: the plugin that implements it and keeps every default.
            target = implementation(type);
        } else if (!Modifier.isStatic(method.getModifiers())) {
            target = create(type, call.getJSONArray("new"), ctx, made);
            setFields(target, call.getJSONObject("fields"), ctx);
        }
        Object[] values = new Object[args.size()];
        Type[] types = method.getGenericParameterTypes();
        for (int i = 0; i < values.length; i++) {
            values[i] = convert(args.get(i), types[i], method.getParameterTypes()[i], ctx);
        }
        // An IDataModel argument given as null, beside an IFormView argument, is that view's model.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null && method.getParameterTypes()[i] == kd.bos.entity.datamodel.IDataModel.class) {
                for (Object v : values) {
                    if (v instanceof kd.bos.host.HostFormView) {
                        values[i] = ((kd.bos.host.HostFormView) v).getModel();
                    }
                }
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            callBefore(target, call.getJSONArray("before"), ctx);
            Object result = method.invoke(target, values);
            out.put("result", method.getReturnType() == void.class ? "(void)" : result);
            // "filterOn" (optional): an entity whose rows meeting the returned filter are printed
            // ("filtered": id and billno), as the list the host opens with that filter shows them.
            if (call.containsKey("filterOn") && result instanceof kd.bos.orm.query.QFilter) {
                out.put("filtered", kd.bos.host.Query.select(call.getString("filterOn"), "id,billno",
                        new kd.bos.orm.query.QFilter[]{(kd.bos.orm.query.QFilter) result}, "id", -1));
            }
            // "after" (optional): methods called on an argument once the call has returned, as the
            // user then acts on the page, [{"arg": index, "method", "args"}] (e.g. "click" on a lookup).
            JSONArray after = call.getJSONArray("after");
            for (int i = 0; after != null && i < after.size(); i++) {
                JSONArray step = new JSONArray();
                step.add(after.getJSONObject(i));
                Object on = values[after.getJSONObject(i).getIntValue("arg")];
                // "control" (optional): the step acts on that control of the form view argument.
                String control = after.getJSONObject(i).getString("control");
                callBefore(control == null ? on : ((kd.bos.form.IFormView) on).getControl(control), step, ctx);
            }
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            out.put("error", t.getClass().getName() + ": " + t.getMessage());
        }
        Map<String, Object> saved = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> e : store.saved().entrySet()) {
            saved.put(e.getKey(), new ArrayList<>(e.getValue().values()));
        }
        List<Object> views = new ArrayList<>();
        // Form views made for a bean argument's properties (see BEAN_VIEWS) are printed too.
        List<Object> shown = new ArrayList<>(java.util.Arrays.asList(values));
        shown.addAll(BEAN_VIEWS.get());
        // So are the pages still open in the session (the run's "pages" and views set up for a page).
        for (kd.bos.form.IFormView page : kd.bos.mvc.SessionManager.getCurrent().openViews()) {
            if (!shown.contains(page)) {
                shown.add(page);
            }
        }
        for (Object arg : shown) {
            // A form plugin argument is printed as the view it is bound to.
            Object v = arg instanceof kd.bos.form.plugin.AbstractFormPlugin
                    ? ((kd.bos.form.plugin.AbstractFormPlugin) arg).getView() : arg;
            boolean viewsModel = false;
            for (Object w : values) {
                viewsModel |= w instanceof kd.bos.host.HostFormView && ((kd.bos.host.HostFormView) w).getModel() == v;
            }
            if (!viewsModel && (v instanceof kd.bos.host.HostFormView || v instanceof kd.bos.host.HostDataModel)) {
                DynamicObject dataEntity = v instanceof kd.bos.host.HostFormView
                        ? ((kd.bos.host.HostFormView) v).getModel().getDataEntity()
                        : ((kd.bos.host.HostDataModel) v).getDataEntity();
                Map<String, Object> view = new LinkedHashMap<>();
                view.put("data", dataEntity);
                if (v instanceof kd.bos.host.HostFormView) {
                    Map<String, Object> controls = new LinkedHashMap<>();
                    for (Map.Entry<String, kd.bos.form.control.Control> c
                            : ((kd.bos.host.HostFormView) v).getControls().entrySet()) {
                        if (!c.getValue().getState().isEmpty()) {
                            controls.put(c.getKey(), c.getValue().getState());
                        }
                    }
                    view.put("controls", controls);
                }
                views.add(view);
            }
        }
        if (!views.isEmpty()) {
            out.put("views", views);
        }
        // Objects and entries passed as arguments, as the call left them (null for other arguments).
        List<Object> changedArgs = new ArrayList<>();
        boolean anyObjectArg = false;
        for (Object v : values) {
            boolean object = v instanceof DynamicObject || v instanceof DynamicObjectCollection
                    || v instanceof java.util.EventObject;
            anyObjectArg |= object;
            changedArgs.add(object ? v : null);
        }
        if (anyObjectArg) {
            out.put("args", changedArgs);
        }
        if (!made.isEmpty()) {
            // The constructor arguments as the call left them (a context it filled), without empty values.
            SerializeConfig beans = config();
            for (Class<?> view : new Class<?>[]{kd.bos.host.HostFormView.class, kd.bos.host.HostMobileView.class}) {
                // A form view is printed under "views"; here it is named by its form.
                beans.put(view, (serializer, object, fieldName, fieldType, features) ->
                        serializer.write(((kd.bos.host.HostFormView) object).getEntityId()));
            }
            out.put("new", JSON.parse(JSON.toJSONString(made, beans, SerializerFeature.DisableCircularReferenceDetect)));
        }
        out.put("saved", saved);
        out.put("deleted", store.deleted());
        out.put("events", store.events());
        return JSON.parseObject(JSON.toJSONString(out, config(), SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect), Feature.OrderedField);
    }

    /**
     * Declared property kinds: {entity: {field: "Kind[:baseEntity]" or {"kind": .., bean properties}}};
     * "entry.field" declares a field of an entry's rows.
     */
    private static void declareKinds(JSONObject kinds) throws Exception {
        if (kinds == null) {
            return;
        }
        for (String entity : kinds.keySet()) {
            JSONObject fields = kinds.getJSONObject(entity);
            for (String field : fields.keySet()) {
                Object decl = fields.get(field);
                JSONObject spec = decl instanceof JSONObject ? (JSONObject) decl : new JSONObject();
                if (!(decl instanceof JSONObject)) {
                    String[] parts = decl.toString().split(":", 2);
                    spec.put("kind", parts[0]);
                    if (parts.length > 1) {
                        spec.put("baseEntityId", parts[1]);
                    }
                }
                Class<?> kind = Class.forName("kd.bos.entity.property." + spec.getString("kind"));
                JSONObject bean = new JSONObject(new LinkedHashMap<>(spec));
                bean.remove("kind");
                kd.bos.dataentity.metadata.dynamicobject.DynamicProperty prop =
                        (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) bean.toJavaObject(kind);
                kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType owner =
                        EntityMetadataCache.getDataEntityType(entity);
                String name = field;
                int dot = field.lastIndexOf('.');
                if (dot > 0) {
                    for (String entry : field.substring(0, dot).split("\\.")) {
                        owner = owner.entryType(entry);
                    }
                    name = field.substring(dot + 1);
                }
                prop.setName(name);
                owner.registerProperty(prop);
            }
        }
    }

    /**
     * An implementation of an interface that keeps all its default methods, as a form plugin that
     * implements the interface and overrides none of them.
     */
    private static Object implementation(Class<?> type) {
        return java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals":
                        return proxy == a[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return type.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                }
            }
            if (!m.isDefault()) {
                throw new AbstractMethodError(m.toString());
            }
            // InvocationHandler.invokeDefault (Java 16+) runs the interface's default body.
            Method invokeDefault = java.lang.reflect.InvocationHandler.class.getMethod("invokeDefault", Object.class,
                    Method.class, Object[].class);
            try {
                return invokeDefault.invoke(null, proxy, m, a);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        });
    }

    /** Rows the run puts into the database tables that raw SQL reads: {table: [{column: value}]}. */
    private static void seedTables(JSONObject tables) {
        if (tables == null) {
            return;
        }
        for (String table : tables.keySet()) {
            for (Object r : tables.getJSONArray(table)) {
                JSONObject row = (JSONObject) r;
                List<String> columns = new ArrayList<>(row.keySet());
                String marks = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
                kd.bos.db.DB.update(null, "INSERT INTO " + table + " (" + String.join(",", columns) + ") VALUES ("
                        + marks + ")", row.values().toArray());
            }
        }
    }

    /** Values the run puts into the application caches: {appId: {key: value}}. */
    private static void seedAppCache(JSONObject caches) {
        if (caches != null) {
            for (String appId : caches.keySet()) {
                JSONObject values = caches.getJSONObject(appId);
                for (String key : values.keySet()) {
                    kd.bos.entity.cache.AppCache.get(appId).put(key, values.get(key));
                }
            }
        }
    }

    /** Files the run puts into the file service: {path: text content}. */
    private static void seedFiles(JSONObject files) {
        if (files != null) {
            for (String path : files.keySet()) {
                kd.bos.host.FileStore.put(path, files.getString(path).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Parameter types by name: a class name or a primitive (long, int, boolean, double). */
    private static Class<?>[] typesOf(JSONArray names) throws ClassNotFoundException {
        Class<?>[] types = new Class<?>[names.size()];
        for (int i = 0; i < types.length; i++) {
            String n = names.getString(i);
            types[i] = "long".equals(n) ? long.class : "int".equals(n) ? int.class
                    : "boolean".equals(n) ? boolean.class : "double".equals(n) ? double.class : Class.forName(n);
        }
        return types;
    }

    /** The one method of that name and argument count; overloads of the same count need "types". */
    private static Method find(Class<?> type, String name, int argCount) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Method found = null;
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == argCount && !m.isBridge()) {
                    if (found != null) {
                        throw new IllegalArgumentException("several methods " + name + " with " + argCount
                                + " arguments in " + c.getName() + ": give call.types");
                    }
                    found = m;
                }
            }
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("no method " + name + " with " + argCount + " arguments in " + type);
    }

    private static RequestContext context(JSONObject c) {
        RequestContext ctx = new RequestContext();
        if (c != null) {
            if (c.containsKey("userId")) {
                ctx.setCurrUserId(c.getLongValue("userId"));
            }
            if (c.containsKey("orgId")) {
                ctx.setOrgId(c.getLongValue("orgId"));
            }
            if (c.containsKey("userName")) {
                ctx.setUserName(c.getString("userName"));
            }
            if (c.containsKey("tenantId")) {
                ctx.setTenantId(c.getString("tenantId"));
            }
            if (c.containsKey("accountId")) {
                ctx.setAccountId(c.getString("accountId"));
            }
        }
        return ctx;
    }

    private static Object convert(Object arg, Type generic, Class<?> raw, RequestContext ctx) {
        if (raw == RequestContext.class) {
            return ctx;
        }
        if (raw == kd.bos.mq.MessageAcker.class) {
            return new RecordingAcker();
        }
        if ((raw == DynamicObject.class || raw == Object.class && arg instanceof JSONObject
                && ((JSONObject) arg).containsKey("_entity")) && arg instanceof JSONObject) {
            // A DynamicObject parameter, or an Object one given an object {"_entity", fields}.
            JSONObject o = (JSONObject) arg;
            return toObject(o.getString("_entity"), o);
        }
        if (raw == kd.bos.form.plugin.AbstractFormPlugin.class && arg instanceof JSONObject) {
            // A form plugin, bound to a form view over the object given.
            JSONObject o = (JSONObject) arg;
            kd.bos.form.plugin.AbstractFormPlugin plugin = new kd.bos.form.plugin.AbstractFormPlugin() {
            };
            plugin.setView(new kd.bos.host.HostFormView(toObject(o.getString("_entity"), o)));
            return plugin;
        }
        if ((raw == kd.bos.form.IFormView.class || raw == kd.bos.entity.datamodel.IDataModel.class)
                && arg instanceof JSONObject) {
            JSONObject o = new JSONObject(new LinkedHashMap<>((JSONObject) arg));
            // "_parent" (optional): the object of the parent form the view was opened from.
            JSONObject parent = (JSONObject) o.remove("_parent");
            // "_mobile" (optional): true for a view on the mobile client; "_customParams" (optional):
            // the custom parameters the form was opened with.
            boolean mobile = Boolean.TRUE.equals(o.remove("_mobile"));
            JSONObject customParams = (JSONObject) o.remove("_customParams");
            kd.bos.host.HostFormView view = mobile ? new kd.bos.host.HostMobileView(toObject(o.getString("_entity"), o))
                    : new kd.bos.host.HostFormView(toObject(o.getString("_entity"), o));
            if (customParams != null) {
                view.getCustomParams().putAll(customParams);
            }
            if (parent != null) {
                view.setParentView(new kd.bos.host.HostFormView(toObject(parent.getString("_entity"), parent)));
            }
            return raw == kd.bos.form.IFormView.class ? view : view.getModel();
        }
        if (kd.bos.form.control.Control.class.isAssignableFrom(raw) && arg instanceof JSONObject
                && ((JSONObject) arg).containsKey("_view")) {
            // A control of a page: {"key": .., "_view": {"_entity", fields}}, on a form view over the object.
            JSONObject o = ((JSONObject) arg).getJSONObject("_view");
            kd.bos.host.HostFormView view = new kd.bos.host.HostFormView(toObject(o.getString("_entity"), o));
            String key = ((JSONObject) arg).getString("key");
            kd.bos.form.control.Control control;
            try {
                try {
                    control = (kd.bos.form.control.Control) raw.getConstructor(String.class, kd.bos.form.IFormView.class)
                            .newInstance(key, view);
                } catch (NoSuchMethodException e) {
                    control = (kd.bos.form.control.Control) raw.getConstructor(String.class).newInstance(key);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            view.addControl(control);
            return control;
        }
        if (raw == DynamicObjectCollection.class && arg instanceof JSONObject) {
            // An entry of an object: {"_entity": .., "_entry": "<entry>", "<entry>": [rows], other fields}.
            JSONObject o = new JSONObject((JSONObject) arg);
            String entry = (String) o.remove("_entry");
            return toObject(o.getString("_entity"), o).getDynamicObjectCollection(entry);
        }
        if (raw == kd.bos.entity.ExtendedDataEntity[].class && arg instanceof JSONArray) {
            // An operation's batch: each element is one bill, {"_entity", fields}.
            List<kd.bos.entity.ExtendedDataEntity> list = new ArrayList<>();
            for (Object o : (JSONArray) arg) {
                list.add(new kd.bos.entity.ExtendedDataEntity(toObject(((JSONObject) o).getString("_entity"), (JSONObject) o)));
            }
            return list.toArray(new kd.bos.entity.ExtendedDataEntity[0]);
        }
        if (List.class.isAssignableFrom(raw) && arg instanceof JSONArray && generic instanceof java.lang.reflect.ParameterizedType
                && ((java.lang.reflect.ParameterizedType) generic).getActualTypeArguments()[0] == DynamicObject.class) {
            // A list of objects: each element is one object, {"_entity", fields}.
            List<DynamicObject> list = new ArrayList<>();
            for (Object o : (JSONArray) arg) {
                list.add(toObject(((JSONObject) o).getString("_entity"), (JSONObject) o));
            }
            return list;
        }
        if (raw == DynamicObject[].class && arg instanceof JSONArray) {
            List<DynamicObject> list = new ArrayList<>();
            for (Object o : (JSONArray) arg) {
                list.add(toObject(((JSONObject) o).getString("_entity"), (JSONObject) o));
            }
            return list.toArray(new DynamicObject[0]);
        }
        if (Map.class.isAssignableFrom(raw) && arg instanceof JSONObject && holdsObjects((JSONObject) arg)) {
            // A map that holds objects: a value {"_entity", fields}, in the map or a nested map, is an object.
            return withObjects((JSONObject) arg);
        }
        if (arg == null) {
            return raw.isPrimitive() ? com.alibaba.fastjson.util.TypeUtils.cast(0, raw, null) : null;
        }
        return JSON.parseObject(JSON.toJSONString(arg), generic, BEAN_CONFIG);
    }

    /** Form views made for IFormView / IDataModel properties of bean arguments during the current call. */
    private static final ThreadLocal<List<Object>> BEAN_VIEWS = ThreadLocal.withInitial(ArrayList::new);

    /**
     * Bean arguments (a context object and the like): an IFormView or IDataModel property given as
     * {"_entity", fields} gets a form view over the object, as such an argument does.
     */
    private static final com.alibaba.fastjson.parser.ParserConfig BEAN_CONFIG = new com.alibaba.fastjson.parser.ParserConfig();

    static {
        com.alibaba.fastjson.parser.deserializer.ObjectDeserializer views =
                new com.alibaba.fastjson.parser.deserializer.ObjectDeserializer() {
                    @SuppressWarnings("unchecked")
                    public <T> T deserialze(com.alibaba.fastjson.parser.DefaultJSONParser parser, Type type, Object name) {
                        JSONObject o = parser.parseObject();
                        Object view = convert(o, type, (Class<?>) type, RequestContext.get());
                        BEAN_VIEWS.get().add(view);
                        return (T) view;
                    }

                    public int getFastMatchToken() {
                        return com.alibaba.fastjson.parser.JSONToken.LBRACE;
                    }
                };
        BEAN_CONFIG.putDeserializer(kd.bos.form.IFormView.class, views);
        BEAN_CONFIG.putDeserializer(kd.bos.entity.datamodel.IDataModel.class, views);
    }

    /**
     * The object the call is made on: made with its no-argument constructor, or, where the call
     * gives "new" (the constructor's arguments, as a stage that takes its context when it is made),
     * with the constructor of that many parameters, each argument converted as a method's is.
     */
    private static Object create(Class<?> type, JSONArray ctorArgs, RequestContext ctx, List<Object> made) throws Exception {
        if (Modifier.isAbstract(type.getModifiers())) {
            type = subclassOf(type);
        }
        if (ctorArgs == null) {
            java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        }
        for (java.lang.reflect.Constructor<?> c : type.getDeclaredConstructors()) {
            if (c.getParameterCount() == ctorArgs.size()) {
                Object[] values = new Object[ctorArgs.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(ctorArgs.get(i), c.getGenericParameterTypes()[i], c.getParameterTypes()[i], ctx);
                }
                c.setAccessible(true);
                made.addAll(java.util.Arrays.asList(values));
                return c.newInstance(values);
            }
        }
        throw new IllegalArgumentException("no constructor with " + ctorArgs.size() + " arguments in " + type);
    }

    /**
     * An abstract class with no abstract method: a subclass that only passes its constructors on and
     * overrides nothing, as the project's own subclass that keeps every inherited method. It is
     * compiled when first asked for, with the JDK's compiler, against the classes the call runs on.
     */
    private static final Map<Class<?>, Class<?>> MADE = new java.util.concurrent.ConcurrentHashMap<>();

    private static Class<?> subclassOf(Class<?> type) throws Exception {
        Class<?> made = MADE.get(type);
        if (made != null) {
            return made;
        }
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (Modifier.isAbstract(m.getModifiers())) {
                    throw new IllegalArgumentException(type + " has the abstract method " + m.getName());
                }
            }
        }
        String pkg = type.getPackage().getName();
        String name = type.getSimpleName() + "Made";
        StringBuilder src = new StringBuilder("package " + pkg + ";\npublic class " + name + " extends "
                + type.getCanonicalName() + " {\n");
        for (java.lang.reflect.Constructor<?> c : type.getDeclaredConstructors()) {
            if (Modifier.isPrivate(c.getModifiers())) {
                continue;
            }
            List<String> params = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < c.getParameterCount(); i++) {
                params.add(c.getParameterTypes()[i].getCanonicalName() + " a" + i);
                names.add("a" + i);
            }
            src.append("public ").append(name).append("(").append(String.join(", ", params)).append(") { super(")
                    .append(String.join(", ", names)).append("); }\n");
        }
        java.nio.file.Path dir = Files.createTempDirectory("runner-made");
        java.nio.file.Path file = dir.resolve(name + ".java");
        Files.write(file, src.append("}\n").toString().getBytes(StandardCharsets.UTF_8));
        // The classes the call runs on: the loaders' paths (a plugin's loader), the class path and the class's own place.
        List<String> path = new ArrayList<>();
        for (ClassLoader l = type.getClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof java.net.URLClassLoader) {
                for (java.net.URL u : ((java.net.URLClassLoader) l).getURLs()) {
                    path.add(Paths.get(u.toURI()).toString());
                }
            }
        }
        path.add(System.getProperty("java.class.path"));
        path.add(Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        int rc = javax.tools.ToolProvider.getSystemJavaCompiler().run(null, err, err, "-nowarn", "-proc:none",
                "-cp", String.join(java.io.File.pathSeparator, path), "-d", dir.toString(), file.toString());
        if (rc != 0) {
            throw new IllegalStateException("cannot make a subclass of " + type + ": " + err);
        }
        java.net.URLClassLoader loader = new java.net.URLClassLoader(new java.net.URL[]{dir.toUri().toURL()},
                type.getClassLoader());
        made = loader.loadClass(pkg + "." + name);
        // Once loaded, the made files are not needed any more.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir)) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        MADE.put(type, made);
        return made;
    }

    private static boolean holdsObjects(JSONObject map) {
        for (Object v : map.values()) {
            if (v instanceof JSONObject && (((JSONObject) v).containsKey("_entity") || holdsObjects((JSONObject) v))) {
                return true;
            }
            if (isObjectList(v)) {
                return true;
            }
        }
        return false;
    }

    /** A list whose elements are objects {"_entity", fields}. */
    private static boolean isObjectList(Object v) {
        return v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject
                && ((JSONArray) v).getJSONObject(0).containsKey("_entity");
    }

    private static JSONObject withObjects(JSONObject map) {
        JSONObject out = new JSONObject(new LinkedHashMap<>());
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject) {
                JSONObject o = (JSONObject) v;
                v = o.containsKey("_entity") ? toObject(o.getString("_entity"), o) : withObjects(o);
            } else if (isObjectList(v)) {
                List<DynamicObject> list = new ArrayList<>();
                for (Object o : (JSONArray) v) {
                    list.add(toObject(((JSONObject) o).getString("_entity"), (JSONObject) o));
                }
                v = list;
            }
            out.put(e.getKey(), v);
        }
        return out;
    }

    /**
     * "fields" (optional): fields of the created object, {name: value}, set as the caller that fills
     * the object would (a field of a superclass too), each value converted to the field's type.
     */
    private static void setFields(Object target, JSONObject fields, RequestContext ctx) throws Exception {
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            java.lang.reflect.Field field = null;
            for (Class<?> c = target.getClass(); c != null && field == null; c = c.getSuperclass()) {
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name)) {
                        field = f;
                    }
                }
            }
            if (field == null) {
                throw new IllegalArgumentException("no field " + name + " in " + target.getClass());
            }
            field.setAccessible(true);
            field.set(target, convert(fields.get(name), field.getGenericType(), field.getType(), ctx));
        }
    }

    /**
     * "before" (optional): methods called on the created object before the call, in order,
     * [{"method", "args"}], as a caller that prepares the object would.
     */
    private static void callBefore(Object target, JSONArray before, RequestContext ctx) throws Exception {
        if (before == null || target == null) {
            return;
        }
        for (Object step : before) {
            JSONObject s = (JSONObject) step;
            JSONArray args = s.getJSONArray("args") == null ? new JSONArray() : s.getJSONArray("args");
            Method m = find(target.getClass(), s.getString("method"), args.size());
            m.setAccessible(true);
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = convert(args.get(i), m.getGenericParameterTypes()[i], m.getParameterTypes()[i], ctx);
            }
            m.invoke(target, values);
        }
    }

    /** The acker a queue consumer gets: each ack or discard is recorded as an event ("mq"). */
    private static final class RecordingAcker implements kd.bos.mq.MessageAcker {
        public void ack(String messageId) {
            record("ack", messageId);
        }

        public void discard(String messageId) {
            record("discard", messageId);
        }

        private static void record(String action, String messageId) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("action", action);
            e.put("msgId", messageId);
            MemStore.get().record("mq", e);
        }
    }

    /** A data row of the run file as an object of the entity. */
    public static DynamicObject toObject(String entity, JSONObject row) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity == null ? "row" : entity));
        fill(obj, row);
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if ("_entity".equals(e.getKey())) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof JSONObject) {
                JSONObject ref = (JSONObject) v;
                String refEntity = ref.getString("_entity") != null ? ref.getString("_entity") : e.getKey();
                v = toObject(refEntity, ref);
            } else if (v instanceof JSONArray && !((JSONArray) v).isEmpty()
                    && ((JSONArray) v).get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) v) {
                    DynamicObject er = rows.addNew();
                    fill(er, (JSONObject) r);
                }
                continue;
            } else if (v instanceof Integer) {
                v = ((Integer) v).longValue();
            } else if (v instanceof String
                    && obj.getDataEntityType().getProperty(e.getKey()) instanceof kd.bos.entity.property.DateTimeProp) {
                // A field declared a date ("DateProp" / "DateTimeProp") holds a date.
                v = DynamicObject.toDate(v);
            }
            obj.set(e.getKey(), v);
        }
    }

    /** Plain maps and lists for a printed object. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject) v).values().entrySet()) {
                Object x = e.getValue();
                if (x instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) x;
                    Map<String, Object> brief = new LinkedHashMap<>();
                    brief.put("id", ref.getPkValue());
                    for (String k : new String[]{"number", "name"}) {
                        if (ref.values().containsKey(k)) {
                            brief.put(k, plain(ref.values().get(k)));
                        }
                    }
                    m.put(e.getKey(), brief);
                } else {
                    m.put(e.getKey(), plain(x));
                }
            }
            return m;
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> l = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                l.add(plain(r));
            }
            return l;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v;
    }

    private static SerializeConfig config() {
        SerializeConfig config = new SerializeConfig();
        config.put(DynamicObject.class, (serializer, object, fieldName, fieldType, features) ->
                serializer.write(plain(object)));
        config.put(DynamicObjectCollection.class, (serializer, object, fieldName, fieldType, features) ->
                serializer.write(plain(object)));
        config.put(Date.class, (serializer, object, fieldName, fieldType, features) ->
                serializer.write(plain(object)));
        return config;
    }
}
