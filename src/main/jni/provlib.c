/*
 * Native part of ProvLib: parses the WBXML body of an OMA client provisioning document into
 * OmacpMessage, Application and Profile objects, and tells whether a directory is empty.
 * libwbxml2 turns the WBXML into XML text, expat reads that text into a tree of characteristics
 * and parms, and the tree is mapped to the profiles that the Java workers store.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <expat.h>
#include <wbxml/wbxml.h>

typedef struct Node {
    char *type;                 /* characteristic type; NULL for a parm */
    char *name, *value;         /* parm name and value */
    struct Node *kids, *last, *next, *parent;
    jobject apn;                /* a NAPDEF's profile in the APN application: default, else mms */
} Node;

typedef struct {
    Node *root, *cur;
    int isProvDoc, depth;
} Tree;

typedef struct {
    JNIEnv *env;
    Node *root;
    jclass profileClass;
    jmethodID profileInit, setAttribute, setConnProfile;
} Ctx;

static char *dup(const char *s) { return s ? strdup(s) : NULL; }

static const char *attr(const char **atts, const char *name)
{
    for (; atts && atts[0]; atts += 2) {
        if (strcmp(atts[0], name) == 0) {
            return atts[1];
        }
    }
    return NULL;
}

static void XMLCALL onStart(void *data, const char *el, const char **atts)
{
    Tree *t = data;
    if (t->depth++ == 0) {
        t->isProvDoc = strcmp(el, "wap-provisioningdoc") == 0;
        return;
    }
    Node *n = calloc(1, sizeof(Node));
    if (strcmp(el, "characteristic") == 0) {
        n->type = dup(attr(atts, "type"));
        if (!n->type) n->type = dup("");
    } else {
        n->name = dup(attr(atts, "name"));
        n->value = dup(attr(atts, "value"));
    }
    n->parent = t->cur;
    if (t->cur->last) t->cur->last->next = n; else t->cur->kids = n;
    t->cur->last = n;
    t->cur = n;
}

static void XMLCALL onEnd(void *data, const char *el)
{
    Tree *t = data;
    if (--t->depth > 0) t->cur = t->cur->parent;
}

static void freeNode(Node *n)
{
    while (n) {
        Node *next = n->next;
        freeNode(n->kids);
        free(n->type); free(n->name); free(n->value); free(n);
        n = next;
    }
}

/* The value of the first parm `name` directly under c, or NULL. */
static const char *parm(const Node *c, const char *name)
{
    for (const Node *n = c ? c->kids : NULL; n; n = n->next) {
        if (!n->type && n->name && strcmp(n->name, name) == 0) {
            return n->value ? n->value : "";
        }
    }
    return NULL;
}

/* The first characteristic of `type` under c that follows `after` (NULL: from the start). */
static Node *child(const Node *c, const char *type, const Node *after)
{
    for (Node *n = after ? after->next : (c ? c->kids : NULL); n; n = n->next) {
        if (n->type && strcmp(n->type, type) == 0) return n;
    }
    return NULL;
}

static int same(const char *a, const char *b) { return a && b && strcmp(a, b) == 0; }

/* The characteristic of `type` under the root whose parm `key` is `id`. */
static Node *byId(const Node *root, const char *type, const char *key, const char *id)
{
    for (Node *n = child(root, type, NULL); n; n = child(root, type, n)) {
        if (same(parm(n, key), id)) return n;
    }
    return NULL;
}

/* The PORTNBR of the physical proxy's PORT, else of its logical proxy's PORT. */
static const char *proxyPort(const Node *phys)
{
    const char *port = parm(child(phys, "PORT", NULL), "PORTNBR");
    return port ? port : parm(child(phys->parent, "PORT", NULL), "PORTNBR");
}

/* The first PXPHYSICAL under a PXLOGICAL (or under any PXLOGICAL when logical is NULL) whose
 * TO-NAPID is napId (any NAPID when napId is NULL). */
static Node *physical(const Node *root, const Node *logical, const char *napId)
{
    for (Node *l = child(root, "PXLOGICAL", NULL); l; l = child(root, "PXLOGICAL", l)) {
        if (logical && l != logical) continue;
        for (Node *p = child(l, "PXPHYSICAL", NULL); p; p = child(l, "PXPHYSICAL", p)) {
            if (!napId || same(parm(p, "TO-NAPID"), napId)) return p;
        }
    }
    return NULL;
}

/* The proxy an APPLICATION goes through (TO-PROXY), or NULL. */
static Node *appProxy(const Node *root, const Node *app)
{
    const char *proxyId = parm(app, "TO-PROXY");
    Node *logical = proxyId ? byId(root, "PXLOGICAL", "PROXY-ID", proxyId) : NULL;
    return logical ? physical(root, logical, NULL) : NULL;
}

/* The NAPDEF an APPLICATION reaches: TO-NAPID, or TO-PROXY's PXPHYSICAL TO-NAPID. */
static Node *appNapdef(const Node *root, const Node *app)
{
    const char *napId = parm(app, "TO-NAPID");
    if (!napId) {
        Node *phys = appProxy(root, app);
        napId = phys ? parm(phys, "TO-NAPID") : NULL;
    }
    return napId ? byId(root, "NAPDEF", "NAPID", napId) : NULL;
}

/* The address of an APPLICATION: ADDR, else APPADDR's ADDR. */
static const char *appAddr(const Node *app)
{
    const char *addr = parm(app, "ADDR");
    return addr ? addr : parm(child(app, "APPADDR", NULL), "ADDR");
}

static jobject newProfile(Ctx *c)
{
    return (*c->env)->NewObject(c->env, c->profileClass, c->profileInit);
}

static void set(Ctx *c, jobject profile, const char *name, const char *value)
{
    if (!value) return;
    JNIEnv *env = c->env;
    jstring jn = (*env)->NewStringUTF(env, name);
    jstring jv = (*env)->NewStringUTF(env, value);
    (*env)->CallVoidMethod(env, profile, c->setAttribute, jn, jv);
    (*env)->DeleteLocalRef(env, jn);
    (*env)->DeleteLocalRef(env, jv);
}

/* An APN profile with the NAPDEF's own values. */
static jobject napProfile(Ctx *c, const Node *nap, const char *type)
{
    jobject p = newProfile(c);
    const Node *auth = child(nap, "NAPAUTHINFO", NULL);
    set(c, p, "name", parm(nap, "NAME"));
    set(c, p, "apn", parm(nap, "NAP-ADDRESS"));
    set(c, p, "user", parm(auth, "AUTHNAME"));
    set(c, p, "password", parm(auth, "AUTHSECRET"));
    set(c, p, "authtype", parm(auth, "AUTHTYPE"));
    set(c, p, "type", type);
    return p;
}

/* The `default` APN profile of a NAPDEF, with the proxy that leads to it. */
static jobject defaultProfile(Ctx *c, const Node *nap)
{
    jobject p = napProfile(c, nap, "default");
    const Node *phys = physical(c->root, NULL, parm(nap, "NAPID"));
    if (phys) {
        set(c, p, "proxy", parm(phys, "PXADDR"));
        set(c, p, "port", proxyPort(phys));
    }
    return p;
}

static void setConn(Ctx *c, jobject profile, const Node *app)
{
    const Node *nap = appNapdef(c->root, app);
    if (nap) {
        jobject conn = nap->apn ? nap->apn : defaultProfile(c, nap);
        (*c->env)->CallVoidMethod(c->env, profile, c->setConnProfile, conn);
        if (conn != nap->apn) (*c->env)->DeleteLocalRef(c->env, conn);
    }
}

typedef struct {
    char *text;
    size_t len, cap;
} Buffer;

/* Appends text to the buffer, escaped for an XML attribute value when escape is set. */
static void append(Buffer *b, const char *text, int escape)
{
    for (; *text; text++) {
        const char *e = !escape ? NULL : *text == '&' ? "&amp;" : *text == '<' ? "&lt;"
                : *text == '>' ? "&gt;" : *text == '"' ? "&quot;" : NULL;
        size_t add = e ? strlen(e) : 1;
        if (b->len + add + 1 > b->cap) {
            b->cap = (b->cap + add) * 2;
            b->text = realloc(b->text, b->cap);
        }
        memcpy(b->text + b->len, e ? e : text, add);
        b->len += add;
        b->text[b->len] = '\0';
    }
}

/* Appends the characteristic or parm as XML text. */
static void toXml(const Node *n, Buffer *b)
{
    if (n->type) {
        append(b, "<characteristic type=\"", 0);
        append(b, n->type, 1);
        append(b, "\">", 0);
        for (const Node *k = n->kids; k; k = k->next) toXml(k, b);
        append(b, "</characteristic>", 0);
    } else {
        append(b, "<parm name=\"", 0);
        append(b, n->name ? n->name : "", 1);
        append(b, "\" value=\"", 0);
        append(b, n->value ? n->value : "", 1);
        append(b, "\"/>", 0);
    }
}

/* One EMAIL profile for a POP3 (110), IMAP4 (143) or SMTP (25) APPLICATION. */
static jobject emailProfile(Ctx *c, const Node *app, const char *appId)
{
    jobject p = newProfile(c);
    const char *prefix = strcmp(appId, "25") == 0 ? "outsrv" : "insrv";
    const Node *addr = child(app, "APPADDR", NULL);
    const Node *port = child(addr, "PORT", NULL);
    const Node *auth = child(app, "APPAUTH", NULL);
    char key[32];
    set(c, p, "_provider_id", parm(app, "PROVIDER-ID"));
    set(c, p, "account_name", parm(app, "NAME"));
    set(c, p, "email_addr", parm(app, "FROM"));
    if (strcmp(prefix, "insrv") == 0) {
        set(c, p, "insrv_type", strcmp(appId, "110") == 0 ? "pop3" : "imap4");
    }
    snprintf(key, sizeof key, "%s_server", prefix); set(c, p, key, appAddr(app));
    snprintf(key, sizeof key, "%s_port", prefix); set(c, p, key, parm(port, "PORTNBR"));
    snprintf(key, sizeof key, "%s_security", prefix); set(c, p, key, parm(port, "SERVICE"));
    snprintf(key, sizeof key, "%s_user", prefix); set(c, p, key, parm(auth, "AAUTHNAME"));
    snprintf(key, sizeof key, "%s_pwd", prefix); set(c, p, key, parm(auth, "AAUTHSECRET"));
    setConn(c, p, app);
    return p;
}

/* The SYNCML profile of a w5 APPLICATION, with its RESOURCEs numbered from 1. */
static jobject syncmlProfile(Ctx *c, const Node *app)
{
    jobject p = newProfile(c);
    const Node *addr = child(app, "APPADDR", NULL);
    const Node *auth = child(app, "APPAUTH", NULL);
    char key[48], count[16];
    int n = 0;
    set(c, p, "name", parm(app, "NAME"));
    set(c, p, "provider_id", parm(app, "PROVIDER-ID"));
    set(c, p, "sync_url", appAddr(app));
    set(c, p, "addr_type", parm(addr, "ADDRTYPE"));
    set(c, p, "sync_port", parm(child(addr, "PORT", NULL), "PORTNBR"));
    set(c, p, "sync_proxy", parm(app, "TO-PROXY"));
    set(c, p, "nap_id", parm(app, "TO-NAPID"));
    set(c, p, "auth_level", parm(auth, "AAUTHLEVEL"));
    set(c, p, "auth_type", parm(auth, "AAUTHTYPE"));
    set(c, p, "auth_user", parm(auth, "AAUTHNAME"));
    set(c, p, "auth_pass", parm(auth, "AAUTHSECRET"));
    set(c, p, "auth_data", parm(auth, "AAUTHDATA"));
    static const char *resParms[][2] = {
        {"uri", "URI"}, {"name", "NAME"}, {"content_types", "AACCEPT"},
        {"auth_type", "AAUTHTYPE"}, {"auth_user", "AAUTHNAME"}, {"auth_pass", "AAUTHSECRET"}
    };
    for (Node *r = child(app, "RESOURCE", NULL); r; r = child(app, "RESOURCE", r)) {
        n++;
        for (size_t i = 0; i < sizeof resParms / sizeof resParms[0]; i++) {
            snprintf(key, sizeof key, "RESOURCE_%d_%s", n, resParms[i][0]);
            set(c, p, key, parm(r, resParms[i][1]));
        }
    }
    snprintf(count, sizeof count, "%d", n);
    set(c, p, "res_count", count);
    setConn(c, p, app);
    return p;
}

/* The DM profile of a w7 APPLICATION: its PROVIDER-ID and the characteristic as XML. */
static jobject dmProfile(Ctx *c, const Node *app)
{
    jobject p = newProfile(c);
    Buffer blob = {0};
    toXml(app, &blob);
    set(c, p, "PROVIDER-ID", parm(app, "PROVIDER-ID"));
    set(c, p, "blob", blob.text);
    free(blob.text);
    setConn(c, p, app);
    return p;
}

/* True when a w2 APPLICATION or a PXLOGICAL uses the NAPDEF, or no APPLICATION refers to it. */
static int wantsDefault(const Node *root, const Node *nap)
{
    int referred = 0;
    if (physical(root, NULL, parm(nap, "NAPID"))) return 1;
    for (Node *a = child(root, "APPLICATION", NULL); a; a = child(root, "APPLICATION", a)) {
        if (appNapdef(root, a) == nap) {
            if (same(parm(a, "APPID"), "w2")) return 1;
            referred = 1;
        }
    }
    return !referred;
}

static jobject buildMessage(Ctx *c)
{
    JNIEnv *env = c->env;
    const Node *root = c->root;
    const char *names[] = {"APN", "EMAIL", "SYNCML", "DM"};
    jclass msgClass = (*env)->FindClass(env, "com/motorola/android/provisioning/apps/OmacpMessage");
    jclass appClass = (*env)->FindClass(env, "com/motorola/android/provisioning/apps/Application");
    if (!msgClass || !appClass) return NULL;
    jmethodID msgInit = (*env)->GetMethodID(env, msgClass, "<init>", "()V");
    jmethodID addApplication = (*env)->GetMethodID(env, msgClass, "addApplication",
            "(Lcom/motorola/android/provisioning/apps/Application;)V");
    jmethodID appInit = (*env)->GetMethodID(env, appClass, "<init>", "(Ljava/lang/String;)V");
    jmethodID addProfile = (*env)->GetMethodID(env, appClass, "addProfile",
            "(Lcom/motorola/android/provisioning/apps/Profile;)V");
    jobject msg = (*env)->NewObject(env, msgClass, msgInit);

    for (int kind = 0; kind < 4; kind++) {
        jstring jname = (*env)->NewStringUTF(env, names[kind]);
        jobject application = (*env)->NewObject(env, appClass, appInit, jname);
        int count = 0;
        if (kind == 0) {
            for (Node *n = child(root, "NAPDEF", NULL); n; n = child(root, "NAPDEF", n)) {
                if (!wantsDefault(root, n)) continue;
                jobject p = defaultProfile(c, n);
                (*env)->CallVoidMethod(env, application, addProfile, p);
                n->apn = p;
                count++;
            }
        }
        for (Node *a = child(root, "APPLICATION", NULL); a; a = child(root, "APPLICATION", a)) {
            const char *appId = parm(a, "APPID");
            jobject p = NULL;
            if (!appId) continue;
            if (kind == 0 && strcmp(appId, "w4") == 0) {
                Node *nap = appNapdef(root, a);
                const Node *phys = appProxy(root, a);
                if (nap) {
                    p = napProfile(c, nap, "mms");
                    if (!nap->apn) nap->apn = (*env)->NewLocalRef(env, p);
                    set(c, p, "mmsc", appAddr(a));
                    if (phys) {
                        set(c, p, "mmsproxy", parm(phys, "PXADDR"));
                        set(c, p, "mmsport", proxyPort(phys));
                    }
                }
            } else if (kind == 1 && (strcmp(appId, "110") == 0 || strcmp(appId, "143") == 0
                    || strcmp(appId, "25") == 0)) {
                p = emailProfile(c, a, appId);
            } else if (kind == 2 && strcmp(appId, "w5") == 0) {
                p = syncmlProfile(c, a);
            } else if (kind == 3 && strcmp(appId, "w7") == 0) {
                p = dmProfile(c, a);
            }
            if (p) {
                (*env)->CallVoidMethod(env, application, addProfile, p);
                (*env)->DeleteLocalRef(env, p);
                count++;
            }
        }
        if (count > 0) {
            (*env)->CallVoidMethod(env, msg, addApplication, application);
        }
        (*env)->DeleteLocalRef(env, application);
        (*env)->DeleteLocalRef(env, jname);
    }
    return msg;
}

JNIEXPORT jobject JNICALL
Java_com_motorola_android_provisioning_jni_ProvLib_parseImpl(JNIEnv *env, jclass cls, jbyteArray body)
{
    if (!body) return NULL;
    jsize size = (*env)->GetArrayLength(env, body);
    if (size <= 0) return NULL;
    WB_UTINY *wbxml = malloc(size);
    WB_UTINY *xml = NULL;
    WB_ULONG xmlLen = 0;
    WBXMLConvWBXML2XML *conv = NULL;
    jobject msg = NULL;
    Tree tree = {0};

    (*env)->GetByteArrayRegion(env, body, 0, size, (jbyte *) wbxml);
    if (wbxml_conv_wbxml2xml_create(&conv) != WBXML_OK) {
        free(wbxml);
        return NULL;
    }
    wbxml_conv_wbxml2xml_set_gen_type(conv, WBXML_GEN_XML_COMPACT);
    WBXMLError err = wbxml_conv_wbxml2xml_run(conv, wbxml, size, &xml, &xmlLen);
    wbxml_conv_wbxml2xml_destroy(conv);
    free(wbxml);
    if (err != WBXML_OK || !xml) {
        free(xml);
        return NULL;
    }

    tree.root = tree.cur = calloc(1, sizeof(Node));
    XML_Parser parser = XML_ParserCreate("UTF-8");
    XML_SetUserData(parser, &tree);
    XML_SetElementHandler(parser, onStart, onEnd);
    int parsed = XML_Parse(parser, (const char *) xml, (int) xmlLen, 1) == XML_STATUS_OK;
    XML_ParserFree(parser);
    free(xml);

    if (parsed && tree.isProvDoc) {
        Ctx c = { env, tree.root };
        c.profileClass = (*env)->FindClass(env, "com/motorola/android/provisioning/apps/Profile");
        if (c.profileClass) {
            c.profileInit = (*env)->GetMethodID(env, c.profileClass, "<init>", "()V");
            c.setAttribute = (*env)->GetMethodID(env, c.profileClass, "setAttribute",
                    "(Ljava/lang/String;Ljava/lang/String;)V");
            c.setConnProfile = (*env)->GetMethodID(env, c.profileClass, "setConnProfile",
                    "(Lcom/motorola/android/provisioning/apps/Profile;)V");
            msg = buildMessage(&c);
        }
    }
    freeNode(tree.root);
    return msg;
}

JNIEXPORT jboolean JNICALL
Java_com_motorola_android_provisioning_jni_ProvLib_isDirEmpty(JNIEnv *env, jclass cls, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    DIR *dir = p ? opendir(p) : NULL;
    jboolean empty = JNI_TRUE;
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    if (!dir) return JNI_TRUE;
    struct dirent *e;
    while ((e = readdir(dir)) != NULL) {
        if (strcmp(e->d_name, ".") != 0 && strcmp(e->d_name, "..") != 0) {
            empty = JNI_FALSE;
            break;
        }
    }
    closedir(dir);
    return empty;
}
