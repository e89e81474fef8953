/*
 * Stand-in for the native media preload proxy engine (libmproxy), which can't be had here.
 *
 * It implements the native methods that ProxyPreload's public methods call, and no others. It keeps
 * its state in memory, computes every answer from what it was given, and calls back into
 * ProxyPreload as the engine does, from a worker thread of its own. It moves no data over a
 * network: the worker "downloads" each running task at its limit rate in bytes per second, or all
 * at once when the limit is 0.
 *
 * Task status: 0 running, 1 paused, 2 live session. End codes: 1 the URL is not http or https,
 * 3 the task has its rangeSize bytes, 5 removed (live sessions too). Cache info flags: 0 the
 * key's cached bytes, 1 the cache duration, any other what setPlayerInfo stored under it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <errno.h>
#include <time.h>
#include <unistd.h>

#define FN(name) JNICALL Java_com_dorviria_proxy_ProxyPreload_##name
#define RUNNING 0
#define PAUSED 1
#define LIVE 2

typedef struct { char *p; size_t n, cap; } buf_t;
typedef struct { char *k, *v; long long n; } ent_t;
typedef struct { ent_t *e; int len; } map_t;
typedef struct {
    int id, type, status, priority;
    char *url, *key, *session, *header, *room;
    long long start, size, duration, limit, done, acc, added, first, active_ms;
} task_t;
typedef struct post { int kind; char *msg; struct post *next; } post_t;

static JavaVM *g_vm;
static jclass g_cls;
static jmethodID g_post[3], g_location;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_inited, g_worker, g_port, g_threads, g_next_id, g_session_seq;
static char g_ip[64];
static task_t *g_tasks;
static int g_ntasks;
static map_t g_settings, g_cache, g_pinfo, g_vod, g_urls, g_dns, g_servers;
static post_t *g_head, *g_tail;

/* ---- strings, JSON and maps ---- */

static void put(buf_t *b, const char *fmt, ...) {
    for (;;) {
        va_list ap;
        va_start(ap, fmt);
        int k = vsnprintf(b->p + b->n, b->cap - b->n, fmt, ap);
        va_end(ap);
        if ((size_t) k < b->cap - b->n) { b->n += k; return; }
        b->cap = (b->cap + k) * 2;
        b->p = realloc(b->p, b->cap);
    }
}

static buf_t newbuf(void) { buf_t b = { malloc(256), 0, 256 }; b.p[0] = 0; return b; }

static void putstr(buf_t *b, const char *s) {
    put(b, "\"");
    for (; s && *s; s++) {
        unsigned char c = *s;
        if (c == '"' || c == '\\') put(b, "\\%c", c);
        else if (c < 0x20) put(b, "\\u%04x", c);
        else put(b, "%c", c);
    }
    put(b, "\"");
}

static void putenc(buf_t *b, const char *s) {
    for (; *s; s++) {
        unsigned char c = *s;
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || strchr("-._~", c)) put(b, "%c", c);
        else put(b, "%%%02X", c);
    }
}

static ent_t *map_get(map_t *m, const char *k) {
    for (int i = 0; i < m->len; i++)
        if (strcmp(m->e[i].k, k) == 0) return &m->e[i];
    return NULL;
}

static ent_t *map_put(map_t *m, const char *k) {
    ent_t *e = map_get(m, k);
    if (e) return e;
    m->e = realloc(m->e, (m->len + 1) * sizeof(ent_t));
    e = &m->e[m->len++];
    e->k = strdup(k); e->v = NULL; e->n = 0;
    return e;
}

static void map_set(map_t *m, const char *k, const char *v) {
    ent_t *e = map_put(m, k);
    free(e->v);
    e->v = strdup(v);
}

static void map_del(map_t *m, int i) {
    free(m->e[i].k); free(m->e[i].v);
    memmove(&m->e[i], &m->e[i + 1], (m->len - i - 1) * sizeof(ent_t));
    m->len--;
}

static void map_clear(map_t *m) { while (m->len) map_del(m, m->len - 1); }

/* Drops the entry of k, if any; answers its number. */
static long long map_remove(map_t *m, const char *k) {
    ent_t *e = map_get(m, k);
    long long n = e ? e->n : 0;
    if (e) map_del(m, e - m->e);
    return n;
}

static const char *setting(const char *name, const char *fallback) {
    ent_t *e = map_get(&g_settings, name);
    return e ? e->v : fallback;
}

static char *dup_j(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static long long now_ms(int clock) {
    struct timespec ts;
    clock_gettime(clock, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* The first IP held for the host of a URL or for a bare host, "" when none. */
static void first_ip(const char *url, char *out, size_t size) {
    const char *h = strstr(url, "://");
    h = h ? h + 3 : url;
    size_t n = strcspn(h, ":/?#");
    char host[256];
    snprintf(host, sizeof host, "%.*s", (int) n, h);
    ent_t *e = map_get(&g_dns, host);
    snprintf(out, size, "%.*s", e ? (int) strcspn(e->v, ",") : 0, e ? e->v : "");
}

/* One task as JSON, holding every key that the parser for its transfer type reads. */
static char *task_json(task_t *t, int code, const char *reason, int business) {
    long long now = now_ms(CLOCK_REALTIME), used = now - t->added;
    char ip[64];
    ent_t *vod = map_get(&g_vod, t->key);
    first_ip(t->url, ip, sizeof ip);
    buf_t b = newbuf();
    put(&b, "{\"mTransferType\":%d,\"mBusinessType\":%d,\"mTaskId\":%d,\"mStatus\":%d,\"mEndReasonCode\":%d,"
            "\"mEndReasonSubCode\":0,\"mEndReasonStr\":", t->type, business, t->id, t->status, code);
    putstr(&b, reason);
    put(&b, ",\"mKey\":"); putstr(&b, t->key);
    put(&b, ",\"mUrl\":"); putstr(&b, t->url);
    put(&b, ",\"mSessionID\":"); putstr(&b, t->session);
    put(&b, ",\"mHttpHeader\":"); putstr(&b, t->header);
    put(&b, ",\"mCdnIp\":"); putstr(&b, ip);
    put(&b, ",\"mPlayerInfo\":"); putstr(&b, vod ? vod->v : "");
    put(&b, ",\"mPriority\":%d,\"mRequestStart\":%lld,\"mRequestSize\":%lld,\"mRequestDuration\":%lld,"
            "\"mDownloadedSize\":%lld,\"mCurrentDownloadedSize\":%lld,\"mUploadedSize\":0,\"mUploadRate\":0,"
            "\"mDownloadedDuration\":%lld,\"mConnectUsedTime\":0,\"mUsedTime\":%lld,\"mCurrentUseTime\":%lld,"
            "\"mCompleteTimestamp\":%lld,\"mDownloadRate\":%lld,\"mDownloadLimitRate\":%lld,\"mAverageRate\":%lld,"
            "\"mWaitTime\":0,\"mAddTimestamp\":%lld,\"mExitTimestamp\":%lld,\"mFirstWriteTimestamp\":%lld,"
            "\"mIsFirstNetworkPacket\":%s,\"mPreloadThreadNumber\":%d,\"mGetFileSizeCost\":0,",
        t->priority, t->start, t->size, t->duration, t->done, t->done, t->active_ms, used, used,
        code == 3 ? now : 0, t->status == RUNNING ? t->limit : 0, t->limit, used > 0 ? t->done * 1000 / used : t->done,
        t->added, code ? now : 0, t->first, t->done > 0 ? "true" : "false", g_threads);
    put(&b, "\"mTcpConnectUsedTime\":0,\"mDnsUsedTime\":0,\"mHttpHeaderTime\":0,\"mHttpBodyTime\":0,\"mHttpCode\":%d,"
            "\"mPeerCount\":0,\"mPeerIDArray\":[],\"mOwnPeer\":%s,\"mUsedPeer\":\"\",\"mConnectPeers\":0,\"mUsedPeers\":0,"
            "\"mPeerIp\":", code == 1 ? 0 : 200, setting("momo_id", "\"\""));
    putstr(&b, g_ip);
    put(&b, ",\"mFileSize\":%lld,\"mRequestSequence\":\"\",\"mResponseSequence\":\"\",\"mLastSequence\":\"\",\"mErrorCode\":0}",
        t->start + t->size);
    return b.p;
}

/* ---- callbacks: queued under the lock, posted by the worker outside it ---- */

static void enqueue(int kind, char *msg) {
    post_t *p = calloc(1, sizeof *p);
    p->kind = kind; p->msg = msg;
    if (g_tail) g_tail->next = p; else g_head = p;
    g_tail = p;
}

static void post_all(JNIEnv *env) {
    pthread_mutex_lock(&g_lock);
    post_t *p = g_head;
    g_head = g_tail = NULL;
    pthread_mutex_unlock(&g_lock);
    while (p) {
        post_t *next = p->next;
        jstring s = (*env)->NewStringUTF(env, p->msg);
        (*env)->CallStaticVoidMethod(env, g_cls, g_post[p->kind], s);
        (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, s);
        free(p->msg); free(p);
        p = next;
    }
}

/* ---- tasks ---- */

static void free_task(task_t *t) { free(t->url); free(t->key); free(t->session); free(t->header); free(t->room); }

/* Posts the task's report, keeps its bytes as its key's cache and drops it from the table. */
static void end_task(int i, int code, const char *reason) {
    task_t *t = &g_tasks[i];
    enqueue(0, task_json(t, code, reason, t->status == LIVE ? 1 : 0));
    if (t->status != LIVE) {
        map_put(&g_cache, t->key)->n += t->done;
        map_set(&g_urls, t->key, t->url);
    }
    free_task(t);
    memmove(t, t + 1, (g_ntasks - i - 1) * sizeof(task_t));
    g_ntasks--;
}

/* The first preload task on that key, NULL when none. */
static task_t *key_task(const char *key) {
    for (int i = 0; i < g_ntasks; i++)
        if (g_tasks[i].status != LIVE && strcmp(g_tasks[i].key, key) == 0) return &g_tasks[i];
    return NULL;
}

static void *worker(void *arg) {
    JNIEnv *env;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL);
    long long last = now_ms(CLOCK_MONOTONIC);
    for (;;) {
        usleep(10000);
        long long now = now_ms(CLOCK_MONOTONIC), dt = now - last;
        last = now;
        pthread_mutex_lock(&g_lock);
        for (int i = 0; i < g_ntasks; i++) {
            task_t *t = &g_tasks[i];
            if (t->status != RUNNING) continue;
            long long moved = t->size - t->done;
            if (t->limit > 0) {
                t->acc += t->limit * dt;
                if (t->acc / 1000 < moved) moved = t->acc / 1000;
                t->acc -= moved * 1000;
            }
            if (moved > 0 && !t->first) t->first = now_ms(CLOCK_REALTIME);
            t->done += moved;
            t->active_ms += dt;
            if (t->done >= t->size) end_task(i--, 3, "complete");
        }
        pthread_mutex_unlock(&g_lock);
        post_all(env);
    }
    return arg;
}

static jint add_task(JNIEnv *env, jint type, jstring url, jstring key, jlong start, jlong size, jlong duration,
                     jstring header, jint priority, jlong limit, jstring session, int status, jstring room) {
    task_t t = { 0, type, status, priority, dup_j(env, url), dup_j(env, key), dup_j(env, session),
                 dup_j(env, header), dup_j(env, room), start, size, duration, limit, 0, 0, now_ms(CLOCK_REALTIME) };
    pthread_mutex_lock(&g_lock);
    if (!g_inited) {
        pthread_mutex_unlock(&g_lock);
        free_task(&t);
        return -1;
    }
    t.id = ++g_next_id;
    g_tasks = realloc(g_tasks, (g_ntasks + 1) * sizeof(task_t));
    g_tasks[g_ntasks++] = t;
    if (status != LIVE && strncmp(t.url, "http://", 7) != 0 && strncmp(t.url, "https://", 8) != 0)
        end_task(g_ntasks - 1, 1, "bad url");
    pthread_mutex_unlock(&g_lock);
    return t.id;
}

/* Applies op to the tasks that match (by id, by key, or all); answers how many it touched. */
enum { OP_REMOVE, OP_PAUSE, OP_RESUME, OP_LIMIT };
static int each_task(JNIEnv *env, int id, jstring key, int all, int op, long long limit) {
    char *k = key ? dup_j(env, key) : NULL;
    int count = 0;
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < g_ntasks; i++) {
        task_t *t = &g_tasks[i];
        if (t->status == LIVE || !(all || (k ? strcmp(t->key, k) == 0 : t->id == id))) continue;
        count++;
        if (op == OP_REMOVE) end_task(i--, 5, "removed");
        else if (op == OP_LIMIT) t->limit = limit;
        else t->status = op == OP_PAUSE ? PAUSED : RUNNING;
    }
    pthread_mutex_unlock(&g_lock);
    free(k);
    return count;
}

/* Ends live sessions matching key and room (all of them when key is NULL); answers how many. */
static int end_live(const char *key, const char *room) {
    int count = 0;
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < g_ntasks; i++) {
        task_t *t = &g_tasks[i];
        if (t->status == LIVE && (!key || (strcmp(t->key, key) == 0 && strcmp(t->room, room) == 0))) {
            end_task(i--, 5, "left");
            count++;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return count;
}

static jobjectArray task_array(JNIEnv *env, int status) {
    jclass str = (*env)->FindClass(env, "java/lang/String");
    pthread_mutex_lock(&g_lock);
    int n = 0;
    for (int i = 0; i < g_ntasks; i++) n += status < 0 || g_tasks[i].status == status;
    jobjectArray out = (*env)->NewObjectArray(env, n, str, NULL);
    for (int i = 0, j = 0; i < g_ntasks; i++) {
        if (status >= 0 && g_tasks[i].status != status) continue;
        char *json = task_json(&g_tasks[i], 0, "", 0);
        jstring s = (*env)->NewStringUTF(env, json);
        (*env)->SetObjectArrayElement(env, out, j++, s);
        (*env)->DeleteLocalRef(env, s);
        free(json);
    }
    pthread_mutex_unlock(&g_lock);
    return out;
}

/* ---- settings ---- */

static void set_num(const char *name, long long value) {
    char v[32];
    snprintf(v, sizeof v, "%lld", value);
    pthread_mutex_lock(&g_lock);
    map_set(&g_settings, name, v);
    pthread_mutex_unlock(&g_lock);
}

static void set_str(JNIEnv *env, const char *name, jstring value) {
    char *s = dup_j(env, value);
    buf_t b = newbuf();
    putstr(&b, s);
    pthread_mutex_lock(&g_lock);
    map_set(&g_settings, name, b.p);
    pthread_mutex_unlock(&g_lock);
    free(s); free(b.p);
}

static char *param_name(JNIEnv *env, jstring key) {
    char *k = dup_j(env, key), *name = malloc(strlen(k) + 7);
    sprintf(name, "param.%s", k);
    free(k);
    return name;
}

/* Asks the app for the user's location and posts a proxy event with it and every setting kept. */
static void relogin(JNIEnv *env, const char *which) {
    double at[2] = { 0, 0 };
    jdoubleArray loc = (*env)->CallStaticObjectMethod(env, g_cls, g_location);
    (*env)->ExceptionClear(env);
    if (loc && (*env)->GetArrayLength(env, loc) >= 2) (*env)->GetDoubleArrayRegion(env, loc, 0, 2, at);
    buf_t b = newbuf();
    put(&b, "{\"event\":\"%s\",\"user_location\":[%g,%g]", which, at[0], at[1]);
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < g_settings.len; i++) {
        put(&b, ",");
        putstr(&b, g_settings.e[i].k);
        put(&b, ":%s", g_settings.e[i].v);
    }
    put(&b, "}");
    enqueue(2, b.p);
    pthread_mutex_unlock(&g_lock);
}

static jlong add_server(JNIEnv *env, const char *kind, jstring ip, jint port) {
    char *s = dup_j(env, ip), k[300];
    snprintf(k, sizeof k, "%s %s:%d", kind, s, port);
    free(s);
    long long count = 0;
    pthread_mutex_lock(&g_lock);
    map_put(&g_servers, k);
    for (int i = 0; i < g_servers.len; i++) count += strncmp(g_servers.e[i].k, kind, strlen(kind)) == 0;
    pthread_mutex_unlock(&g_lock);
    return count;
}

/* ---- JNI ---- */

jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    g_vm = vm;
    (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
    g_cls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/dorviria/proxy/ProxyPreload"));
    g_post[0] = (*env)->GetStaticMethodID(env, g_cls, "postEventFromNative", "(Ljava/lang/String;)V");
    g_post[1] = (*env)->GetStaticMethodID(env, g_cls, "postProxyServerResultFromNative", "(Ljava/lang/String;)V");
    g_post[2] = (*env)->GetStaticMethodID(env, g_cls, "postProxyEventFromNative", "(Ljava/lang/String;)V");
    g_location = (*env)->GetStaticMethodID(env, g_cls, "getCurrentUserLocation", "()[D");
    return JNI_VERSION_1_6;
}

JNIEXPORT jlong FN(nativeProxyInit)(JNIEnv *env, jobject self, jstring path, jstring ip, jint port, jint preloadThreads, jint httpThreads) {
    char *dir = dup_j(env, path), *ipaddr = dup_j(env, ip);
    int ok = 1;
    for (char *p = dir + (*dir != 0); ok && *p; p++)
        if (*p == '/') { *p = 0; ok = mkdir(dir, 0755) == 0 || errno == EEXIST; *p = '/'; }
    ok = ok && (mkdir(dir, 0755) == 0 || errno == EEXIST);
    pthread_mutex_lock(&g_lock);
    if (ok) {
        g_inited = 1;
        snprintf(g_ip, sizeof g_ip, "%s", ipaddr);
        g_port = port;
        g_threads = preloadThreads;
        if (!g_worker) {
            pthread_t th;
            g_worker = pthread_create(&th, NULL, worker, NULL) == 0;
        }
    }
    pthread_mutex_unlock(&g_lock);
    free(dir); free(ipaddr);
    return ok ? 0 : -1;
}

JNIEXPORT void FN(nativeProxyUnInit)(JNIEnv *env, jobject self) {
    map_t *maps[] = { &g_settings, &g_cache, &g_pinfo, &g_vod, &g_urls, &g_dns, &g_servers };
    pthread_mutex_lock(&g_lock);
    while (g_ntasks) free_task(&g_tasks[--g_ntasks]);
    for (int i = 0; i < 7; i++) map_clear(maps[i]);
    while (g_head) { post_t *p = g_head; g_head = p->next; free(p->msg); free(p); }
    g_tail = NULL;
    g_inited = 0;
    g_ip[0] = 0;
    g_port = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void FN(nativeProxyHttpServerStart)(JNIEnv *env, jobject self) {
    buf_t b = newbuf();
    pthread_mutex_lock(&g_lock);
    put(&b, "%s:%d", g_ip, g_port);
    enqueue(1, b.p);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jobjectArray FN(nativeProxyUpdateAllTaskInfo)(JNIEnv *env, jobject self) { return task_array(env, -1); }

JNIEXPORT jobjectArray FN(nativeProxyUpdateTaskInfoForStatus)(JNIEnv *env, jobject self, jint status) { return task_array(env, status); }

JNIEXPORT jint FN(nativeProxyAddPreloadTaskWithRangeSize)(JNIEnv *env, jobject self, jint type, jstring url, jstring key,
        jlong start, jlong size, jstring header, jint priority, jlong limit, jstring session) {
    return add_task(env, type, url, key, start, size, 0, header, priority, limit, session, RUNNING, NULL);
}

JNIEXPORT jint FN(nativeProxyAddPreloadTaskWithPreloadDuration)(JNIEnv *env, jobject self, jint type, jstring url, jstring key,
        jlong start, jlong size, jlong duration, jstring header, jint priority, jlong limit, jstring session) {
    return add_task(env, type, url, key, start, size, duration, header, priority, limit, session, RUNNING, NULL);
}

JNIEXPORT jint FN(nativeProxyLimitRate)(JNIEnv *env, jobject self, jint id, jlong limit) {
    return each_task(env, id, NULL, 0, OP_LIMIT, limit) ? 0 : -1;
}

JNIEXPORT jint FN(nativeProxyRemovePreloadTaskWithId)(JNIEnv *env, jobject self, jint id) {
    return each_task(env, id, NULL, 0, OP_REMOVE, 0) ? 0 : -1;
}

JNIEXPORT jint FN(nativeProxyRemovePreloadTaskWithFileKey)(JNIEnv *env, jobject self, jstring key) {
    return each_task(env, 0, key, 0, OP_REMOVE, 0);
}

JNIEXPORT jint FN(nativeProxyPausePreloadTaskWithId)(JNIEnv *env, jobject self, jint id) {
    return each_task(env, id, NULL, 0, OP_PAUSE, 0) ? 0 : -1;
}

JNIEXPORT jint FN(nativeProxyPausePreloadTaskWithFileKey)(JNIEnv *env, jobject self, jstring key) {
    return each_task(env, 0, key, 0, OP_PAUSE, 0);
}

JNIEXPORT jint FN(nativeProxyResumePreloadTaskWithId)(JNIEnv *env, jobject self, jint id) {
    return each_task(env, id, NULL, 0, OP_RESUME, 0) ? 0 : -1;
}

JNIEXPORT jint FN(nativeProxyResumePreloadTaskWithFileKey)(JNIEnv *env, jobject self, jstring key) {
    return each_task(env, 0, key, 0, OP_RESUME, 0);
}

JNIEXPORT jint FN(nativeProxyClearAllPreloadTask)(JNIEnv *env, jobject self) { return each_task(env, 0, NULL, 1, OP_REMOVE, 0); }

JNIEXPORT jint FN(nativeProxyPauseAllPreloadTask)(JNIEnv *env, jobject self) { return each_task(env, 0, NULL, 1, OP_PAUSE, 0); }

JNIEXPORT jint FN(nativeProxyResumeAllPreloadTask)(JNIEnv *env, jobject self) { return each_task(env, 0, NULL, 1, OP_RESUME, 0); }

JNIEXPORT jint FN(nativeProxyGetTaskCount)(JNIEnv *env, jobject self, jint status) {
    int count = 0;
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < g_ntasks; i++) count += g_tasks[i].status == status;
    pthread_mutex_unlock(&g_lock);
    return count;
}

/* Bytes of the tasks in the table and of every key's cache. */
JNIEXPORT jlong FN(nativeProxyGetAllDownloadedBytes)(JNIEnv *env, jobject self) {
    long long total = 0;
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < g_ntasks; i++) total += g_tasks[i].done;
    for (int i = 0; i < g_cache.len; i++) total += g_cache.e[i].n;
    pthread_mutex_unlock(&g_lock);
    return total;
}

JNIEXPORT jlong FN(nativeProxyGetCurAllDownloadRate)(JNIEnv *env, jobject self) {
    long long rate = 0;
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < g_ntasks; i++) rate += g_tasks[i].status == RUNNING ? g_tasks[i].limit : 0;
    pthread_mutex_unlock(&g_lock);
    return rate;
}

/* The proxy's URL for the given one; the URL itself while the proxy is not initialised. */
static jstring proxy_url(JNIEnv *env, jstring url, jstring room) {
    char *u = dup_j(env, url), *r = room ? dup_j(env, room) : NULL;
    buf_t b = newbuf();
    pthread_mutex_lock(&g_lock);
    if (!g_inited) put(&b, "%s", u);
    else {
        put(&b, "http://%s:%d/%s", g_ip, g_port, r ? "live/" : "");
        if (r) putenc(&b, r);
        put(&b, "?url=");
        putenc(&b, u);
    }
    pthread_mutex_unlock(&g_lock);
    jstring out = (*env)->NewStringUTF(env, b.p);
    free(u); free(r); free(b.p);
    return out;
}

JNIEXPORT jstring FN(nativeProxySwitchPlayURL)(JNIEnv *env, jobject self, jstring url, jstring session, jstring header) {
    return proxy_url(env, url, NULL);
}

JNIEXPORT jstring FN(nativeProxySwitchPlayLiveURL)(JNIEnv *env, jobject self, jstring url, jstring room) {
    return proxy_url(env, url, room);
}

JNIEXPORT void FN(nativeProxyUpdatePlayerPreloadSize)(JNIEnv *env, jobject self, jlong size) { set_num("player_preload_size", size); }

JNIEXPORT jint FN(nativeProxyCheckCacheExist)(JNIEnv *env, jobject self, jstring key) {
    char *k = dup_j(env, key);
    pthread_mutex_lock(&g_lock);
    ent_t *e = map_get(&g_cache, k);
    int exist = e && e->n > 0;
    pthread_mutex_unlock(&g_lock);
    free(k);
    return exist;
}

/* Drops the cache of every key that no task is using. */
JNIEXPORT void FN(nativeProxyClearCache)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&g_lock);
    for (int i = g_cache.len - 1; i >= 0; i--)
        if (!key_task(g_cache.e[i].k)) map_del(&g_cache, i);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void FN(nativeProxyClearAllCache)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&g_lock);
    map_clear(&g_cache);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jstring FN(nativeProxyGenerateSession)(JNIEnv *env, jobject self) {
    char s[64];
    pthread_mutex_lock(&g_lock);
    snprintf(s, sizeof s, "%lld-%d-%d", now_ms(CLOCK_REALTIME), (int) getpid(), ++g_session_seq);
    pthread_mutex_unlock(&g_lock);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jlong FN(nativeClearCacheWithKey)(JNIEnv *env, jobject self, jstring key) {
    char *k = dup_j(env, key);
    pthread_mutex_lock(&g_lock);
    long long dropped = map_remove(&g_cache, k);
    pthread_mutex_unlock(&g_lock);
    free(k);
    return dropped;
}

JNIEXPORT void FN(nativeProxySetConfig)(JNIEnv *env, jobject self, jstring config) { set_str(env, "config", config); }

JNIEXPORT void FN(nativeP2PModuleStartVodPeerManager)(JNIEnv *env, jobject self) { set_num("vod_peer_manager", 1); }

JNIEXPORT void FN(nativeP2PModuleStartLivePeerManager)(JNIEnv *env, jobject self) { set_num("live_peer_manager", 1); }

JNIEXPORT void FN(nativeP2PLiveModuleStart)(JNIEnv *env, jobject self) { set_num("live_module", 1); }

JNIEXPORT void FN(nativeP2PLiveModuleStop)(JNIEnv *env, jobject self) { set_num("live_module", 0); }

JNIEXPORT void FN(nativeCrash)(JNIEnv *env, jobject self) { abort(); }

JNIEXPORT void FN(nativeP2PModuleSetEnable)(JNIEnv *env, jobject self, jint enable) { set_num("p2p_enable", enable); }

JNIEXPORT void FN(nativeP2PIsProxy)(JNIEnv *env, jobject self, jint isProxy) { set_num("is_proxy", isProxy); }

JNIEXPORT void FN(nativeP2PAppVersion)(JNIEnv *env, jobject self, jstring version) { set_str(env, "app_version", version); }

JNIEXPORT void FN(nativeP2PModuleSetConfig)(JNIEnv *env, jobject self, jstring config) { set_str(env, "p2p_config", config); }

JNIEXPORT void FN(nativeP2PModuleSetTransferMode)(JNIEnv *env, jobject self, jint mode) { set_num("transfer_mode", mode); }

JNIEXPORT jlong FN(nativeP2PModuleAddStunServer)(JNIEnv *env, jobject self, jstring ip, jint port) { return add_server(env, "stun", ip, port); }

JNIEXPORT jlong FN(nativeP2PModuleAddVodIMServer)(JNIEnv *env, jobject self, jstring ip, jint port) { return add_server(env, "vod_im", ip, port); }

JNIEXPORT jlong FN(nativeP2PModuleAddLiveIMServer)(JNIEnv *env, jobject self, jstring ip, jint port) { return add_server(env, "live_im", ip, port); }

JNIEXPORT void FN(nativeP2PModuleSetSignalClientMethod)(JNIEnv *env, jobject self, jint method) { set_num("signal_method", method); }

JNIEXPORT void FN(nativeP2PModuleSetNetworkType)(JNIEnv *env, jobject self, jint type) { set_num("network_type", type); }

JNIEXPORT void FN(nativeP2PModuleChangeNetworkType)(JNIEnv *env, jobject self, jint type) { set_num("network_type", type); }

JNIEXPORT jstring FN(nativeGetLivePeerIp)(JNIEnv *env, jobject self) {
    char ip[64];
    pthread_mutex_lock(&g_lock);
    snprintf(ip, sizeof ip, "%s", g_ip);
    pthread_mutex_unlock(&g_lock);
    return (*env)->NewStringUTF(env, ip);
}

JNIEXPORT void FN(nativeP2PModuleSetMomoID)(JNIEnv *env, jobject self, jstring id) { set_str(env, "momo_id", id); }

JNIEXPORT void FN(nativeP2PModuleSetSession)(JNIEnv *env, jobject self, jstring session) { set_str(env, "p2p_session", session); }

JNIEXPORT void FN(nativeP2PModuleReLoginLive)(JNIEnv *env, jobject self) { relogin(env, "relogin_live"); }

JNIEXPORT void FN(nativeP2PModuleReLoginVod)(JNIEnv *env, jobject self) { relogin(env, "relogin_vod"); }

/* Posts the VOD upload report: transfer type 0, task id -1. */
JNIEXPORT void FN(nativeP2PModuleLogoutVod)(JNIEnv *env, jobject self) {
    task_t t = { -1, 0, RUNNING, 0, "", "", "", "", "", 0, 0, 0, 0, 0, 0, now_ms(CLOCK_REALTIME) };
    pthread_mutex_lock(&g_lock);
    enqueue(0, task_json(&t, 0, "logout", 0));
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void FN(nativeP2PModuleAppEnterForeground)(JNIEnv *env, jobject self) { set_num("app_state", 0); }

JNIEXPORT void FN(nativeP2PModuleAppEnterBackground)(JNIEnv *env, jobject self) { set_num("app_state", 1); }

JNIEXPORT void FN(nativeP2PModuleAppEnterDeepSleep)(JNIEnv *env, jobject self) { set_num("app_state", 2); }

JNIEXPORT void FN(nativeP2PModuleSetUserAgent)(JNIEnv *env, jobject self, jstring agent) { set_str(env, "user_agent", agent); }

JNIEXPORT void FN(nativeP2PModuleSetTrackerServer)(JNIEnv *env, jobject self, jstring server) { set_str(env, "tracker_server", server); }

JNIEXPORT void FN(nativeP2PModuleLogoutTrackerServer)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&g_lock);
    map_remove(&g_settings, "tracker_server");
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void FN(nativeSetRoomId)(JNIEnv *env, jobject self, jstring room) { set_str(env, "room_id", room); }

JNIEXPORT void FN(nativeSetDeviceId)(JNIEnv *env, jobject self, jstring device) { set_str(env, "device_id", device); }

JNIEXPORT void FN(nativeUpdateUserInfo)(JNIEnv *env, jobject self, jstring info) { set_str(env, "user_info", info); }

JNIEXPORT void FN(nativeSetAbility)(JNIEnv *env, jobject self, jint cpu, jint memory) {
    set_num("cpu", cpu);
    set_num("memory", memory);
}

JNIEXPORT void FN(nativeSetLocation)(JNIEnv *env, jobject self, jstring location) { set_str(env, "location", location); }

static void set_info(JNIEnv *env, jstring key, int flag, long long value) {
    char *k = dup_j(env, key), name[300];
    snprintf(name, sizeof name, "%d %s", flag, k);
    pthread_mutex_lock(&g_lock);
    map_put(&g_pinfo, name)->n = value;
    pthread_mutex_unlock(&g_lock);
    free(k);
}

JNIEXPORT void FN(nativeUpdatePlayerCacheDuration)(JNIEnv *env, jobject self, jstring key, jlong duration) { set_info(env, key, 1, duration); }

JNIEXPORT void FN(nativeSetPlayerInfo)(JNIEnv *env, jobject self, jstring key, jint flag, jlong value) { set_info(env, key, flag, value); }

JNIEXPORT jlong FN(nativeGetCacheInfo)(JNIEnv *env, jobject self, jstring key, jint flag) {
    char *k = dup_j(env, key), name[300];
    snprintf(name, sizeof name, "%d %s", flag, k);
    pthread_mutex_lock(&g_lock);
    ent_t *e = flag == 0 ? map_get(&g_cache, k) : map_get(&g_pinfo, name);
    long long value = e ? e->n : 0;
    pthread_mutex_unlock(&g_lock);
    free(k);
    return value;
}

JNIEXPORT void FN(nativeUpdateVodPlayerInfo)(JNIEnv *env, jobject self, jstring key, jstring value) {
    char *k = dup_j(env, key), *v = dup_j(env, value);
    pthread_mutex_lock(&g_lock);
    map_set(&g_vod, k, v);
    pthread_mutex_unlock(&g_lock);
    free(k); free(v);
}

JNIEXPORT void FN(nativeClearVodPlayerInfo)(JNIEnv *env, jobject self, jstring key) {
    char *k = dup_j(env, key);
    pthread_mutex_lock(&g_lock);
    map_remove(&g_vod, k);
    pthread_mutex_unlock(&g_lock);
    free(k);
}

JNIEXPORT void FN(nativeP2PModuleSetPushState)(JNIEnv *env, jobject self, jint push) { set_num("push_state", push); }

JNIEXPORT jint FN(nativeClearAllLiveHttpSession)(JNIEnv *env, jobject self) { return end_live(NULL, NULL); }

/* 0 (P2P) when P2P is enabled and the transfer mode isn't HTTP (1), else 1 (HTTP). */
static int live_type(void) {
    return atoll(setting("p2p_enable", "0")) && atoll(setting("transfer_mode", "0")) != 1 ? 0 : 1;
}

JNIEXPORT jint FN(nativeGetLiveTransferType)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&g_lock);
    int type = live_type();
    pthread_mutex_unlock(&g_lock);
    return type;
}

JNIEXPORT void FN(nativeP2PModuleSetEnableDebug)(JNIEnv *env, jobject self, jint debug) { set_num("debug", debug); }

JNIEXPORT jint FN(nativeP2PModuleQueryTransfeType)(JNIEnv *env, jobject self, jstring key, jlong offset) {
    char *k = dup_j(env, key);
    pthread_mutex_lock(&g_lock);
    task_t *t = key_task(k);
    int type = t ? t->type : -1;
    pthread_mutex_unlock(&g_lock);
    free(k);
    return type;
}

JNIEXPORT void FN(nativeSetParameterString)(JNIEnv *env, jobject self, jstring key, jstring value) {
    char *name = param_name(env, key);
    set_str(env, name, value);
    free(name);
}

JNIEXPORT void FN(nativeSetParameterInt)(JNIEnv *env, jobject self, jstring key, jint value) {
    char *name = param_name(env, key);
    set_num(name, value);
    free(name);
}

JNIEXPORT jstring FN(nativeGetCDNIPAddress)(JNIEnv *env, jobject self, jstring key, jlong offset) {
    char *k = dup_j(env, key), ip[64] = "";
    pthread_mutex_lock(&g_lock);
    task_t *t = key_task(k);
    ent_t *e = map_get(&g_urls, k);
    if (t || e) first_ip(t ? t->url : e->v, ip, sizeof ip);
    pthread_mutex_unlock(&g_lock);
    free(k);
    return (*env)->NewStringUTF(env, ip);
}

JNIEXPORT void FN(nativeEnterLiveRoom)(JNIEnv *env, jobject self, jstring key, jstring room) {
    pthread_mutex_lock(&g_lock);
    int type = live_type();
    pthread_mutex_unlock(&g_lock);
    add_task(env, type, NULL, key, 0, 0, 0, NULL, 0, 0, NULL, LIVE, room);
}

JNIEXPORT void FN(nativeLeaveLiveRoom)(JNIEnv *env, jobject self, jstring key, jstring room) {
    char *k = dup_j(env, key), *r = dup_j(env, room);
    end_live(k, r);
    free(k); free(r);
}

JNIEXPORT void FN(nativeLeaveLiveRoomAll)(JNIEnv *env, jobject self) { end_live(NULL, NULL); }

JNIEXPORT void FN(nativeAddDNSResultForDomain)(JNIEnv *env, jobject self, jstring domain, jobjectArray ips) {
    char *d = dup_j(env, domain);
    buf_t b = newbuf();
    int n = ips ? (*env)->GetArrayLength(env, ips) : 0;
    for (int i = 0; i < n; i++) {
        char *ip = dup_j(env, (*env)->GetObjectArrayElement(env, ips, i));
        put(&b, "%s%s", i ? "," : "", ip);
        free(ip);
    }
    pthread_mutex_lock(&g_lock);
    map_set(&g_dns, d, b.p);
    pthread_mutex_unlock(&g_lock);
    free(d); free(b.p);
}

JNIEXPORT jstring FN(nativeGetIPWithDomain)(JNIEnv *env, jobject self, jstring domain) {
    char *d = dup_j(env, domain), ip[64];
    pthread_mutex_lock(&g_lock);
    first_ip(d, ip, sizeof ip);
    pthread_mutex_unlock(&g_lock);
    free(d);
    return (*env)->NewStringUTF(env, ip);
}

JNIEXPORT void FN(nativeClearAllDNSResult)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&g_lock);
    map_clear(&g_dns);
    pthread_mutex_unlock(&g_lock);
}
