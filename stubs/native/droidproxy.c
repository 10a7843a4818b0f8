/*
 * Stand-in for the native proxy library behind DroidProxyJNILib (libdroidproxy), which is not
 * part of these sources. It does the library's part for the app's Java code:
 *  - an in-memory OVSDB: execOVSDBClient applies the insert, update and delete transactions that
 *    transact.java sends; startOVSDBServer reports "OVSDB_STARTED" through JNIHandler.ovsdbStatus;
 *  - the proxy: startProxy connects to the peer of the peer_opts row (peerd:port), configures
 *    the VPN through JNIHandler.vpnAddAddress with the vpnip of the mobile_proxy row, reports
 *    its states through JNIHandler.proxyStatus and runs until stopProxy. When the peer cannot be
 *    reached or drops the connection, the proxy fails: it shuts the VPN interface down, which
 *    ends the service's traffic handlers;
 *  - lwIP: startLWIp runs until stopLWIp;
 *  - the VPN device of the Robolectric stand-in (stubs/servers/.../VpnDevice): a socket pair put
 *    in place of the descriptors that the device hands out.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <pthread.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <sys/socket.h>

#define MAX_ROWS 128
#define MAX_COLS 48

struct column { char *name; char *value; };
struct row { char *db; char *table; int ncols; struct column cols[MAX_COLS]; };

static struct row *rows[MAX_ROWS];
static pthread_mutex_t db_lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int proxy_running, lwip_running;

static const char *HANDLER = "com/mirera/android/droidproxyclient2/JNIHandler";

/* ---- a small JSON scanner: values are kept as their raw text */

static const char *ws(const char *p) { while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++; return p; }

static const char *value_end(const char *p) {
    p = ws(p);
    if (*p == '"') {
        for (p++; *p && *p != '"'; p++) if (*p == '\\' && p[1]) p++;
        return *p ? p + 1 : p;
    }
    if (*p == '{' || *p == '[') {
        int depth = 0;
        for (; *p; p++) {
            if (*p == '"') { p = value_end(p) - 1; continue; }
            if (*p == '{' || *p == '[') depth++;
            if (*p == '}' || *p == ']') { if (--depth == 0) return p + 1; }
        }
        return p;
    }
    while (*p && *p != ',' && *p != '}' && *p != ']' && *p != ' ' && *p != '\n') p++;
    return p;
}

static char *copy(const char *from, const char *to) {
    char *s = malloc(to - from + 1);
    memcpy(s, from, to - from);
    s[to - from] = 0;
    return s;
}

/* the text of a JSON string without its quotes (escapes kept as they are) */
static char *unquote(const char *raw) {
    size_t n = strlen(raw);
    if (n >= 2 && raw[0] == '"') return copy(raw + 1, raw + n - 1);
    return strdup(raw);
}

/* calls fn(key, raw value) for each member of the object at p */
static void members(const char *p, void (*fn)(char *, char *, void *), void *arg) {
    p = ws(p);
    if (*p != '{') return;
    p = ws(p + 1);
    while (*p == '"') {
        const char *kend = value_end(p);
        char *rawkey = copy(p, kend), *key = unquote(rawkey);
        p = ws(kend);
        if (*p != ':') { free(rawkey); free(key); return; }
        const char *v = ws(p + 1), *vend = value_end(v);
        char *value = copy(v, vend);
        fn(key, value, arg);
        free(rawkey);
        p = ws(vend);
        if (*p == ',') p = ws(p + 1);
    }
}

/* calls fn(element start) for each element of the array at p */
static void elements(const char *p, void (*fn)(const char *, void *), void *arg) {
    p = ws(p);
    if (*p != '[') return;
    p = ws(p + 1);
    while (*p && *p != ']') {
        fn(p, arg);
        p = ws(value_end(p));
        if (*p == ',') p = ws(p + 1);
    }
}

/* ---- the in-memory OVSDB */

static const char *column(struct row *r, const char *name) {
    for (int i = 0; i < r->ncols; i++) if (!strcmp(r->cols[i].name, name)) return r->cols[i].value;
    return NULL;
}

static void set_column(char *name, char *value, void *arg) {
    struct row *r = arg;
    for (int i = 0; i < r->ncols; i++) {
        if (!strcmp(r->cols[i].name, name)) { free(r->cols[i].value); free(name); r->cols[i].value = value; return; }
    }
    if (r->ncols == MAX_COLS) { free(name); free(value); return; }
    r->cols[r->ncols].name = name;
    r->cols[r->ncols++].value = value;
}

static int same_value(const char *a, const char *b) {
    char *ea, *eb;
    double da = strtod(a, &ea), db = strtod(b, &eb);
    if (ea != a && !*ea && eb != b && !*eb) return da == db;
    return !strcmp(a, b);
}

struct where { struct row *row; int matches; };

/* one condition: ["column", "==", value] */
static void condition(const char *p, void *arg) {
    struct where *w = arg;
    const char *parts[3];
    int n = 0;
    p = ws(p);
    if (*p != '[') { w->matches = 0; return; }
    p = ws(p + 1);
    while (*p && *p != ']' && n < 3) {
        parts[n++] = p;
        p = ws(value_end(p));
        if (*p == ',') p = ws(p + 1);
    }
    if (n != 3) { w->matches = 0; return; }
    char *rawname = copy(parts[0], value_end(parts[0])), *name = unquote(rawname);
    char *op = copy(parts[1], value_end(parts[1]));
    char *value = copy(parts[2], value_end(parts[2]));
    const char *have = column(w->row, name);
    int eq = have && same_value(have, value);
    if (!strcmp(op, "\"==\"")) w->matches &= eq;
    else if (!strcmp(op, "\"!=\"")) w->matches &= !eq;
    else w->matches = 0;
    free(rawname); free(name); free(op); free(value);
}

static int matches(struct row *r, const char *db, const char *table, const char *where) {
    if (strcmp(r->db, db) || strcmp(r->table, table)) return 0;
    struct where w = { r, 1 };
    if (where) elements(where, condition, &w);
    return w.matches;
}

static void free_row(struct row *r) {
    for (int i = 0; i < r->ncols; i++) { free(r->cols[i].name); free(r->cols[i].value); }
    free(r->db); free(r->table); free(r);
}

struct operation { char *op, *table, *row, *where; };

static void operation_member(char *key, char *value, void *arg) {
    struct operation *o = arg;
    char **slot = !strcmp(key, "op") ? &o->op : !strcmp(key, "table") ? &o->table
                : !strcmp(key, "row") ? &o->row : !strcmp(key, "where") ? &o->where : NULL;
    if (slot) { free(*slot); *slot = value; } else free(value);
    free(key);
}

/* applies ["db", {operation}, ...]; returns the number of rows inserted, updated or deleted */
static int transact(const char *json) {
    const char *p = ws(json);
    if (*p != '[') return -1;
    p = ws(p + 1);
    char *rawdb = copy(p, value_end(p)), *db = unquote(rawdb);
    p = ws(value_end(p));
    int count = 0;
    while (*p == ',') {
        p = ws(p + 1);
        struct operation o = { 0 };
        members(p, operation_member, &o);
        p = ws(value_end(p));
        if (!o.op || !o.table) { count = -1; goto next; }
        char *op = unquote(o.op), *table = unquote(o.table);
        pthread_mutex_lock(&db_lock);
        if (!strcmp(op, "insert") && o.row) {
            for (int i = 0; i < MAX_ROWS; i++) {
                if (rows[i]) continue;
                struct row *r = calloc(1, sizeof *r);
                r->db = strdup(db);
                r->table = strdup(table);
                members(o.row, set_column, r);
                rows[i] = r;
                count++;
                break;
            }
        } else if (!strcmp(op, "update") && o.row) {
            for (int i = 0; i < MAX_ROWS; i++) {
                if (rows[i] && matches(rows[i], db, table, o.where)) { members(o.row, set_column, rows[i]); count++; }
            }
        } else if (!strcmp(op, "delete")) {
            for (int i = 0; i < MAX_ROWS; i++) {
                if (rows[i] && matches(rows[i], db, table, o.where)) { free_row(rows[i]); rows[i] = NULL; count++; }
            }
        }
        pthread_mutex_unlock(&db_lock);
        fprintf(stderr, "ovsdb: %s %s.%s: %d row(s)\n", op, db, table, count);
        free(op); free(table);
    next:
        free(o.op); free(o.table); free(o.row); free(o.where);
    }
    free(rawdb); free(db);
    return count;
}

/* the value of a column of the first row of a table, unquoted; NULL when there is none */
static char *lookup(const char *db, const char *table, const char *name) {
    char *found = NULL;
    pthread_mutex_lock(&db_lock);
    for (int i = 0; i < MAX_ROWS && !found; i++) {
        const char *v = rows[i] && matches(rows[i], db, table, NULL) ? column(rows[i], name) : NULL;
        if (v) found = unquote(v);
    }
    pthread_mutex_unlock(&db_lock);
    return found;
}

/* ---- calls into the app */

static jint call_handler(JNIEnv *env, const char *method, const char *text) {
    jclass handler = (*env)->FindClass(env, HANDLER);
    if (!handler) { (*env)->ExceptionClear(env); return -1; }
    jmethodID m = (*env)->GetStaticMethodID(env, handler, method, "([B)I");
    jbyteArray bytes = (*env)->NewByteArray(env, strlen(text));
    (*env)->SetByteArrayRegion(env, bytes, 0, strlen(text), (const jbyte *) text);
    jint result = (*env)->CallStaticIntMethod(env, handler, m, bytes);
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, handler);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return -1;
    }
    return result;
}

static void status(JNIEnv *env, const char *state) {
    fprintf(stderr, "proxy: %s\n", state);
    call_handler(env, "proxyStatus", state);
}

static int connect_peer(const char *host, const char *port) {
    struct addrinfo hints = { 0 }, *res;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res)) return -1;
    int fd = socket(res->ai_family, SOCK_STREAM, 0);
    if (fd >= 0 && connect(fd, res->ai_addr, res->ai_addrlen)) { close(fd); fd = -1; }
    freeaddrinfo(res);
    return fd;
}

/* ---- DroidProxyJNILib */

JNIEXPORT void JNICALL Java_com_mirera_android_droidproxyclient2_DroidProxyJNILib_startOVSDBServer(JNIEnv *env, jclass cls) {
    call_handler(env, "ovsdbStatus", "OVSDB_STARTED");
}

JNIEXPORT void JNICALL Java_com_mirera_android_droidproxyclient2_DroidProxyJNILib_execOVSDBClient(JNIEnv *env, jclass cls, jstring transaction) {
    const char *json = (*env)->GetStringUTFChars(env, transaction, NULL);
    if (transact(json) < 0) fprintf(stderr, "ovsdb: bad transaction %s\n", json);
    (*env)->ReleaseStringUTFChars(env, transaction, json);
}

/* the proxy's own copy of the VPN interface: shutting it down ends the service's reads */
static void fail_tun(int tun_fd) {
    if (tun_fd >= 0) { shutdown(tun_fd, SHUT_RDWR); close(tun_fd); }
}

JNIEXPORT void JNICALL Java_com_mirera_android_droidproxyclient2_DroidProxyJNILib_startProxy(JNIEnv *env, jclass cls) {
    int tun_fd = -1;
    proxy_running = 1;
    status(env, "INITIALIZED");
    char *peer = lookup("vWan", "peer_opts", "peerd"), *port = lookup("vWan", "peer_opts", "port");
    char *vpnip = lookup("adaraWan", "mobile_proxy", "vpnip");
    int peer_fd = peer && port ? connect_peer(peer, port) : -1;
    if (peer_fd < 0 || !vpnip) {
        status(env, "NO_PEER_FOUND");
        goto done;
    }
    char hello[128];
    snprintf(hello, sizeof hello, "HELLO %s\n", vpnip);
    send(peer_fd, hello, strlen(hello), MSG_NOSIGNAL);
    status(env, "HELLO_SENT");
    char reply[128];
    ssize_t n = recv(peer_fd, reply, sizeof reply - 1, 0);
    if (n <= 0) {
        status(env, "PEER_CON_RESET");
        goto done;
    }
    status(env, "PEER_FOUND");
    /* the VPN service may not have handed itself to JNIHandler yet */
    int fd = -1;
    for (int tries = 0; fd <= 0 && tries < 100 && proxy_running; tries++) {
        fd = call_handler(env, "vpnAddAddress", vpnip);
        if (fd <= 0) usleep(100000);
    }
    if (fd <= 0) {
        status(env, "PEER_CONF_ERROR");
        goto done;
    }
    tun_fd = dup(fd);
    status(env, "ESTABLISHED");
    while (proxy_running) {
        struct pollfd p = { peer_fd, POLLIN, 0 };
        if (poll(&p, 1, 100) > 0 && recv(peer_fd, reply, sizeof reply, 0) <= 0) {
            status(env, "PEER_CON_RESET");
            break;
        }
    }
done:
    fail_tun(tun_fd);
    if (peer_fd >= 0) close(peer_fd);
    free(peer); free(port); free(vpnip);
    proxy_running = 0;
}

JNIEXPORT void JNICALL Java_com_mirera_android_droidproxyclient2_DroidProxyJNILib_stopProxy(JNIEnv *env, jclass cls) {
    proxy_running = 0;
}

JNIEXPORT void JNICALL Java_com_mirera_android_droidproxyclient2_DroidProxyJNILib_startLWIp(JNIEnv *env, jclass cls) {
    lwip_running = 1;
    while (lwip_running) usleep(100000);
}

JNIEXPORT jint JNICALL Java_com_mirera_android_droidproxyclient2_DroidProxyJNILib_stopLWIp(JNIEnv *env, jclass cls) {
    int was_running = lwip_running;
    lwip_running = 0;
    return was_running ? 1 : 0;
}

/* ---- the VPN device stand-in: puts the two ends of a packet socket pair (one read, one packet)
   in place of two descriptors that the device opened, so that their numbers stay the same; the
   app's end does not block, as the descriptor that establish() returns on Android, and reads as
   closed once it is shut down */

JNIEXPORT jboolean JNICALL Java_com_mirera_android_droidproxyclient2_stubs_VpnDevice_connect(JNIEnv *env, jclass cls, jint app_fd, jint device_fd) {
    int pair[2];
    if (socketpair(AF_UNIX, SOCK_SEQPACKET, 0, pair)) return JNI_FALSE;
    fcntl(pair[0], F_SETFL, O_NONBLOCK);
    int ok = dup2(pair[0], app_fd) >= 0 && dup2(pair[1], device_fd) >= 0;
    close(pair[0]);
    close(pair[1]);
    return ok ? JNI_TRUE : JNI_FALSE;
}
