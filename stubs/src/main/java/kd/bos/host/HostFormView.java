/*
 * Stand-in for the host platform: a form view over one object. Controls record what is set on
 * them; notifications and shown forms are recorded so the runner prints them; operations go
 * through OperationServiceHelper. No form plugins run.
 */
package kd.bos.host;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class HostFormView implements IFormView {
    private final HostDataModel model;
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            cache.put(key, value);
        }

        public void remove(String key) {
            cache.remove(key);
        }
    };
    private IFormView parent;

    public HostFormView(DynamicObject data) {
        this.model = new HostDataModel(data);
    }

    public IDataModel getModel() {
        return model;
    }

    public String getEntityId() {
        return model.getDataEntity().getDataEntityType().getName();
    }

    public String getPageId() {
        return pageId;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    /** A control for a field or entry of the object (or one the run declares); null otherwise. */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key.toLowerCase());
        if (c == null) {
            // An entry of the object, or an entry inside its entry rows.
            boolean entry = model.getProperty(key) instanceof kd.bos.entity.property.EntryProp;
            if (entry) {
                c = new CardEntry(key, this);
            } else if (model.getProperty(key) != null) {
                // A basedata field (single or multi-select) is edited through its selection list (F7).
                boolean basedata = model.getProperty(key) instanceof kd.bos.entity.property.BasedataProp
                        || model.getProperty(key) instanceof kd.bos.entity.property.MulBasedataProp;
                c = basedata ? new kd.bos.form.field.BasedataEdit(key, this) : new FieldEdit(key);
                ((FieldEdit) c).setProperty(model.getProperty(key));
            } else if ((c = declared(key)) == null) {
                return null;
            }
            controls.put(key.toLowerCase(), c);
        }
        return (T) c;
    }

    /**
     * A control the run's input gives the page: "controls": {formId: {key: "AttachmentPanel"}}, or
     * {key: {"kind": "BillList", property: value}} to set what the user chose on it through its setters.
     */
    private Control declared(String key) {
        com.alibaba.fastjson.JSONObject all = MemStore.get().input().getJSONObject("controls");
        com.alibaba.fastjson.JSONObject forms = all == null ? null : all.getJSONObject(getEntityId());
        Object spec = forms == null ? null : forms.get(key);
        if (spec instanceof com.alibaba.fastjson.JSONObject) {
            Control c = declared(key, ((com.alibaba.fastjson.JSONObject) spec).getString("kind"));
            for (Map.Entry<String, Object> p : ((com.alibaba.fastjson.JSONObject) spec).entrySet()) {
                if (!"kind".equals(p.getKey())) {
                    set(c, p.getKey(), p.getValue());
                }
            }
            return c;
        }
        return spec == null ? null : declared(key, spec.toString());
    }

    private static void set(Control c, String property, Object value) {
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (java.lang.reflect.Method m : c.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                try {
                    m.invoke(c, new Object[]{com.alibaba.fastjson.JSON.parseObject(
                            com.alibaba.fastjson.JSON.toJSONString(value), m.getGenericParameterTypes()[0])});
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no property " + property + " on " + c.getClass().getSimpleName());
    }

    private Control declared(String key, String kind) {
        for (String pkg : new String[]{"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.cardentry.",
                "kd.bos.form.container.", "kd.bos.ext.form.control.", "kd.bos.list."}) {
            try {
                Class<?> type = Class.forName(pkg + kind);
                try {
                    return (Control) type.getConstructor(String.class, IFormView.class).newInstance(key, this);
                } catch (NoSuchMethodException e) {
                    return (Control) type.getConstructor(String.class).newInstance(key);
                }
            } catch (ClassNotFoundException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no control kind " + kind);
    }

    /** A control the page has beside the object's fields (buttons, panels, labels). */
    public void addControl(Control control) {
        controls.put(control.getKey().toLowerCase(), control);
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public void updateView() {
    }

    public void updateView(String key) {
    }

    public void updateView(String key, int rowIndex) {
    }

    public void updateView(String key, int rowIndex, int parentRowIndex) {
    }

    private Control controlOrNew(String key) {
        Control c = getControl(key);
        if (c == null) {
            c = new Control(key);
            addControl(c);
        }
        return c;
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            controlOrNew(k).setVisible(visible);
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            controlOrNew(k).setEnable("", enable, -1);
        }
    }

    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String k : keys) {
            controlOrNew(k).setEnable("", enable, rowIndex);
        }
    }

    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, getEntityId(),
                new DynamicObject[]{model.getDataEntity()}, option);
    }

    private void notify(String level, String message) {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("level", level);
        n.put("message", message);
        n.put("form", getEntityId());
        MemStore.get().record("notification", n);
    }

    public void showTipNotification(String message) {
        notify("tip", message);
    }

    public void showErrorNotification(String message) {
        notify("error", message);
    }

    public void showSuccessNotification(String message) {
        notify("success", message);
    }

    public void showMessage(String message) {
        notify("message", message);
    }

    public void close() {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("form", getEntityId());
        MemStore.get().record("closed", n);
        kd.bos.mvc.SessionManager.getCurrent().removeView(this);
    }

    /** Records the form shown: its form id, show type, status and bill id where a bill is shown. */
    public void showForm(kd.bos.form.FormShowParameter parameter) {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("formId", parameter.getFormId());
        n.put("showType", String.valueOf(parameter.getOpenStyle().getShowType()));
        if (parameter instanceof kd.bos.bill.BillShowParameter) {
            n.put("pkId", ((kd.bos.bill.BillShowParameter) parameter).getPkId());
            n.put("status", String.valueOf(((kd.bos.bill.BillShowParameter) parameter).getStatus()));
        } else if (parameter.getStatus() != null) {
            n.put("status", String.valueOf(parameter.getStatus()));
        }
        n.put("hasRight", parameter.isHasRight());
        n.put("from", getEntityId());
        // The custom parameters and the close callback, where the form is shown with them.
        if (!parameter.getCustomParams().isEmpty()) {
            n.put("customParams", new LinkedHashMap<>(parameter.getCustomParams()));
        }
        if (parameter.getCloseCallBack() != null) {
            n.put("closeCallBack", parameter.getCloseCallBack().getClassName() + "#"
                    + parameter.getCloseCallBack().getActionId());
        }
        MemStore.get().record("showForm", n);
    }

    public IFormView getParentView() {
        return parent;
    }

    public void setParentView(IFormView parent) {
        this.parent = parent;
    }

    public void showMessage(String message, kd.bos.form.MessageTypes type, kd.bos.form.ConfirmCallBackListener listener) {
        notify("message:" + type, message);
    }

    public void showConfirm(String message, kd.bos.form.MessageBoxOptions options,
            kd.bos.form.ConfirmCallBackListener listener) {
        notify("confirm:" + options, message);
    }

    /** The form's show parameters: its form id and, when it has a parent view, the parent's page id. */
    public kd.bos.form.FormShowParameter getFormShowParameter() {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId(getEntityId());
        parameter.setParentPageId(parent == null ? null : parent.getPageId());
        parameter.getCustomParams().putAll(customParams);
        return parameter;
    }

    /** Custom parameters the form was opened with; its show parameters carry them. */
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** This view or one of its parents by page id; null for any other page. */
    public IFormView getViewNoPlugin(String pageId) {
        for (IFormView v = this; v != null; v = v.getParentView()) {
            if (v.getPageId() != null && v.getPageId().equals(pageId)) {
                return v;
            }
        }
        return null;
    }

    private kd.bos.form.FormShowParameter initParameter;

    /** Keeps the parameters the view was set up for; its controller loads the data they ask for. */
    public void initialize(kd.bos.form.FormShowParameter parameter) {
        this.initParameter = parameter;
        kd.bos.mvc.SessionManager.getCurrent().addView(this);
    }

    /**
     * The controller, whose loadData loads the stored bill named by bill parameters (pkId) and
     * otherwise keeps the new object, or the page cache; null for any other service.
     */
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceType) {
        if (serviceType == IPageCache.class) {
            return (T) pageCache;
        }
        if (serviceType == kd.bos.form.plugin.FormViewPluginProxy.class) {
            // No product form plugins run here: the proxy holds none.
            return (T) new kd.bos.form.plugin.FormViewPluginProxy();
        }
        if (serviceType == kd.bos.mvc.form.IFormController.class) {
            kd.bos.mvc.form.IFormController controller = () -> {
                if (initParameter instanceof kd.bos.bill.BillShowParameter
                        && ((kd.bos.bill.BillShowParameter) initParameter).getPkId() != null) {
                    model.load(((kd.bos.bill.BillShowParameter) initParameter).getPkId());
                }
            };
            return (T) controller;
        }
        return null;
    }

    /** The actions queued for the client page: none, as no client page is open here. */
    public Object getActionResult() {
        return new java.util.ArrayList<Object>();
    }
}
