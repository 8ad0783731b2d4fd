/*
 * Stand-in for the native SIP engine libpelvifen (see README). The real engine can't be had here, so
 * this one does no SIP, network, audio or video work: it keeps the state of the data objects, the
 * module, its accounts, calls, players and subscriptions, acts as the SIP server of its module's own
 * accounts, and raises the events PelvifenCore is written to receive by calling its On... methods.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

#include "source.h"

/* ---------- records behind the handles of AccData, DestData, SubscrData, IniData, VideoData ---------- */

typedef struct Field { char *key, *val; struct Field *next; } Field;
typedef struct Rec { Field *fields; } Rec;

#define REC(h) ((Rec *)(intptr_t)(h))

static char *dup(const char *s) { return strdup(s ? s : ""); }

static Field *rec_find(Rec *r, const char *key) {
    for (Field *f = r->fields; f; f = f->next)
        if (strcasecmp(f->key, key) == 0) return f;
    return NULL;
}

static void rec_set(Rec *r, const char *key, const char *val) {
    Field *f = rec_find(r, key);
    if (!f) {
        f = calloc(1, sizeof(Field));
        f->key = dup(key);
        f->next = r->fields;
        r->fields = f;
    } else {
        free(f->val);
    }
    f->val = dup(val);
}

static const char *rec_get(Rec *r, const char *key) {
    Field *f = rec_find(r, key);
    return f ? f->val : "";
}

static int rec_int(Rec *r, const char *key) { return atoi(rec_get(r, key)); }

static void rec_set_int(Rec *r, const char *key, int v) {
    char buf[16];
    snprintf(buf, sizeof buf, "%d", v);
    rec_set(r, key, buf);
}

static char *cstr(JNIEnv *env, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *r = dup(c);
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void rec_set_j(JNIEnv *env, Rec *r, const char *key, jstring s) {
    char *c = cstr(env, s);
    rec_set(r, key, c);
    free(c);
}

static void rec_append(Rec *r, const char *key, int v) {
    char buf[256];
    snprintf(buf, sizeof buf, "%s%d,", rec_get(r, key), v);
    rec_set(r, key, buf);
}

static jlong rec_new(void) { return (jlong)(intptr_t)calloc(1, sizeof(Rec)); }

#define JNAME(cls, m) Java_com_pelvifen_##cls##_##m
#define DEFAULT(cls) \
    JNIEXPORT jlong JNICALL JNAME(cls, getDefault)(JNIEnv *env, jobject o) { return rec_new(); }
#define SET_STR(cls, name) \
    JNIEXPORT void JNICALL JNAME(cls, set##name)(JNIEnv *env, jobject o, jlong h, jstring s) { rec_set_j(env, REC(h), #name, s); }
#define SET_INT(cls, name) \
    JNIEXPORT void JNICALL JNAME(cls, set##name)(JNIEnv *env, jobject o, jlong h, jint v) { rec_set_int(REC(h), #name, v); }
#define SET_BOOL(cls, name) \
    JNIEXPORT void JNICALL JNAME(cls, set##name)(JNIEnv *env, jobject o, jlong h, jboolean v) { rec_set_int(REC(h), #name, v ? 1 : 0); }

/* "X-" headers and contact parameters are kept under their prefixed names */
static void set_prefixed(JNIEnv *env, Rec *r, const char *prefix, jstring name, jstring val) {
    char *n = cstr(env, name);
    char key[256];
    snprintf(key, sizeof key, "%s%s", prefix, n);
    free(n);
    rec_set_j(env, r, key, val);
}

/* AccData: expire time 300 and TCP transport unless set */
JNIEXPORT jlong JNICALL JNAME(AccData, getDefault)(JNIEnv *env, jobject o) {
    jlong h = rec_new();
    rec_set_int(REC(h), "ExpireTime", 300);
    rec_set_int(REC(h), "TranspProtocol", 1);
    return h;
}
SET_STR(AccData, SipServer) SET_STR(AccData, SipExtension) SET_STR(AccData, SipAuthId) SET_STR(AccData, SipPassword)
SET_INT(AccData, ExpireTime) SET_STR(AccData, SipProxyServer) SET_STR(AccData, StunServer)
SET_STR(AccData, TurnServer) SET_STR(AccData, TurnUser) SET_STR(AccData, TurnPassword)
SET_STR(AccData, UserAgent) SET_STR(AccData, DisplayName) SET_STR(AccData, InstanceId) SET_STR(AccData, RingToneFile)
SET_INT(AccData, SecureMediaMode) SET_BOOL(AccData, UseSipSchemeForTls) SET_BOOL(AccData, RtcpMuxEnabled)
SET_BOOL(AccData, IceEnabled) SET_INT(AccData, KeepAliveTime)
SET_INT(AccData, TranspProtocol) SET_INT(AccData, TranspPort) SET_STR(AccData, TranspTlsCaCert)
SET_STR(AccData, TranspBindAddr) SET_BOOL(AccData, TranspPreferIPv6)
SET_BOOL(AccData, RewriteContactIp) SET_BOOL(AccData, VerifyIncomingCall) SET_BOOL(AccData, ForceSipProxy)

JNIEXPORT void JNICALL JNAME(AccData, addXHeader)(JNIEnv *env, jobject o, jlong h, jstring n, jstring v) {
    set_prefixed(env, REC(h), "X-", n, v);
}
JNIEXPORT void JNICALL JNAME(AccData, addXContactUriParam)(JNIEnv *env, jobject o, jlong h, jstring n, jstring v) {
    set_prefixed(env, REC(h), "Contact;", n, v);
}
JNIEXPORT void JNICALL JNAME(AccData, resetAudioCodecs)(JNIEnv *env, jobject o, jlong h) { rec_set(REC(h), "AudioCodecs", ""); }
JNIEXPORT void JNICALL JNAME(AccData, resetVideoCodecs)(JNIEnv *env, jobject o, jlong h) { rec_set(REC(h), "VideoCodecs", ""); }
JNIEXPORT void JNICALL JNAME(AccData, addAudioCodec)(JNIEnv *env, jobject o, jlong h, jint c) { rec_append(REC(h), "AudioCodecs", c); }
JNIEXPORT void JNICALL JNAME(AccData, addVideoCodec)(JNIEnv *env, jobject o, jlong h, jint c) { rec_append(REC(h), "VideoCodecs", c); }

DEFAULT(DestData)
SET_STR(DestData, Extension) SET_INT(DestData, AccountId) SET_BOOL(DestData, VideoCall) SET_INT(DestData, InviteTimeout)
JNIEXPORT void JNICALL JNAME(DestData, addXHeader)(JNIEnv *env, jobject o, jlong h, jstring n, jstring v) {
    set_prefixed(env, REC(h), "X-", n, v);
}

DEFAULT(SubscrData)
SET_STR(SubscrData, Extension) SET_INT(SubscrData, AccountId) SET_STR(SubscrData, MimeSubtype)
SET_STR(SubscrData, EventType) SET_INT(SubscrData, ExpireTime)

DEFAULT(IniData)
SET_STR(IniData, HomeFolder) SET_STR(IniData, BrandName) SET_BOOL(IniData, UseProximity) SET_BOOL(IniData, UseTelState)

DEFAULT(VideoData)
SET_INT(VideoData, Width) SET_INT(VideoData, Height) SET_INT(VideoData, Framerate)

/* ---------- module state ---------- */

enum {
    EOK = 0, ENotInitialized = -1, EBadAccData = -2, EAccExists = -3, EUnknownAcc = -4, EAccNotRegistered = -5,
    EBadExtension = -6, EUnknownCall = -7, EBadCallState = -8, EBadDtmf = -9, EUnknownPlayer = -10,
    EFileCreate = -11, ENotRecording = -12, EConfCalls = -13, EUnknownSubscr = -14, EMicPermRequired = -1111
};

enum { REG_NONE, REG_OK, REG_LOST };                       /* account registration */
enum { RINGING, CONNECTED };                               /* call leg state */
enum { REG_SUCCESS = 0, REG_FAILED = 1, REG_REMOVED = 2 };  /* AccData.RegState */
enum { HOLD_LOCAL = 1, HOLD_REMOTE = 2 };                  /* PelvifenCore.HoldState bits */
enum { PLAYER_STARTED, PLAYER_STOPPED, PLAYER_FAILED };    /* PelvifenCore.PlayerState */
enum { NET_LOST, NET_RESTORED, NET_SWITCHED };             /* PelvifenCore.NetworkState */
enum { SUBSCR_CREATED, SUBSCR_UPDATED, SUBSCR_DESTROYED }; /* SubscrData.SubscrState */

typedef struct Account { int id, reg; char *server, *ext; struct Account *next; } Account;

typedef struct Call {
    int id, accId, incoming, state, video, hold, micMuted, camMuted;
    char *ext, *from, *to;
    struct Call *peer;
    Rec hdrs;              /* X- headers the caller added (incoming legs) */
    FILE *rec;
    jobject sink;
    struct Call *next;
} Call;

typedef struct Item { int id, ref; char *ext; struct Item *next; } Item;   /* players and subscriptions */

typedef struct Module {
    jweak core;
    int initialized, ringing;
    int lastAccId, lastCallId, lastPlayerId, lastSubscrId;
    char *home;
    Rec net, video;
    Account *accs;
    Call *calls;
    Item *players, *subscrs;
} Module;

#define MOD(h) ((Module *)(intptr_t)(h))

/* Calls PelvifenCore's private On... method; nothing once the module is uninitialized */
static void ev(JNIEnv *env, Module *m, const char *name, const char *sig, ...) {
    if (!m->initialized || (*env)->ExceptionCheck(env)) return;
    jclass cls = (*env)->GetObjectClass(env, m->core);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, m->core, mid, ap);
    va_end(ap);
    (*env)->DeleteLocalRef(env, cls);
}

static jstring js(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

static void set_out(JNIEnv *env, jobject out, int v) {
    jclass cls = (*env)->GetObjectClass(env, out);
    (*env)->SetIntField(env, out, (*env)->GetFieldID(env, cls, "value", "I"), v);
    (*env)->DeleteLocalRef(env, cls);
}

static char *sip_uri(const char *ext, const char *server) {
    size_t n = strlen(ext) + strlen(server) + 6;
    char *s = malloc(n);
    snprintf(s, n, "sip:%s@%s", ext, server);
    return s;
}

static Account *find_acc(Module *m, int id) {
    for (Account *a = m->accs; a; a = a->next) if (a->id == id) return a;
    return NULL;
}

static Account *find_acc_ext(Module *m, const char *server, const char *ext, int registeredOnly) {
    for (Account *a = m->accs; a; a = a->next)
        if (strcmp(a->server, server) == 0 && strcmp(a->ext, ext) == 0 && (!registeredOnly || a->reg == REG_OK))
            return a;
    return NULL;
}

static Call *find_call(Module *m, int id) {
    for (Call *c = m->calls; c; c = c->next) if (c->id == id) return c;
    return NULL;
}

static Item *find_item(Item *list, int id) {
    for (; list; list = list->next) if (list->id == id) return list;
    return NULL;
}

static void remove_item(Item **list, Item *it) {
    for (Item **p = list; *p; p = &(*p)->next)
        if (*p == it) { *p = it->next; free(it->ext); free(it); return; }
}

static void reg_event(JNIEnv *env, Module *m, Account *a, int state, const char *response) {
    ev(env, m, "OnAccountRegState", "(IILjava/lang/String;)V", a->id, state, js(env, response));
}

/* Subscriptions watching the extension of the leg's account learn each change of the leg */
static void notify_subscrs(JNIEnv *env, Module *m, Call *c, const char *state) {
    Account *a = find_acc(m, c->accId);
    for (Item *s = m->subscrs; s && a; s = s->next) {
        Account *owner = find_acc(m, s->ref);
        if (owner && strcmp(owner->server, a->server) == 0 && strcmp(s->ext, a->ext) == 0)
            ev(env, m, "OnSubscriptionState", "(IILjava/lang/String;)V", s->id, SUBSCR_UPDATED, js(env, state));
    }
}

static void ringer_check(JNIEnv *env, Module *m, int ringingBefore) {
    if (ringingBefore == 0 && m->ringing > 0) ev(env, m, "OnRingerState", "(Z)V", JNI_TRUE);
    if (ringingBefore > 0 && m->ringing == 0) ev(env, m, "OnRingerState", "(Z)V", JNI_FALSE);
}

static Call *new_leg(Module *m, Account *a, const char *ext, int incoming) {
    Call *c = calloc(1, sizeof(Call));
    c->id = ++m->lastCallId;
    c->accId = a->id;
    c->incoming = incoming;
    c->ext = dup(ext);
    c->next = m->calls;
    m->calls = c;
    return c;
}

/* Ends one leg: unlinks it, reports it and frees what it holds */
static void end_leg(JNIEnv *env, Module *m, Call *c, int code) {
    for (Call **p = &m->calls; *p; p = &(*p)->next)
        if (*p == c) { *p = c->next; break; }
    if (c->peer && c->peer->peer == c) c->peer->peer = NULL;
    if (c->incoming && c->state == RINGING) m->ringing--;
    for (Item *it = m->players, *next; it; it = next) {
        next = it->next;
        if (it->ref == c->id) remove_item(&m->players, it);
    }
    ev(env, m, "OnCallTerminated", "(II)V", c->id, code);
    notify_subscrs(env, m, c, "terminated");
    if (c->sink) (*env)->DeleteGlobalRef(env, c->sink);
    if (c->rec) fclose(c->rec);
    for (Field *f = c->hdrs.fields, *next; f; f = next) { next = f->next; free(f->key); free(f->val); free(f); }
    free(c->ext); free(c->from); free(c->to); free(c);
}

/* Ends a leg and its peer */
static void hangup(JNIEnv *env, Module *m, Call *c, int code) {
    int ringingBefore = m->ringing;
    Call *peer = c->peer;
    end_leg(env, m, c, code);
    if (peer) end_leg(env, m, peer, code);
    ringer_check(env, m, ringingBefore);
}

/* Delivers an outgoing leg to the account registered with its extension, or ends it with 404 */
static void route_call(JNIEnv *env, Module *m, Call *c, Rec *dest) {
    Account *caller = find_acc(m, c->accId);
    Account *callee = find_acc_ext(m, caller->server, c->ext, 1);
    c->from = sip_uri(caller->ext, caller->server);
    c->to = sip_uri(c->ext, caller->server);
    if (!callee) {
        end_leg(env, m, c, 404);
        return;
    }
    Call *in = new_leg(m, callee, caller->ext, 1);
    in->peer = c;
    c->peer = in;
    in->video = c->video;
    in->from = dup(c->from);
    in->to = dup(c->to);
    for (Field *f = dest ? dest->fields : NULL; f; f = f->next)
        if (strncasecmp(f->key, "X-", 2) == 0) rec_set(&in->hdrs, f->key, f->val);

    int ringingBefore = m->ringing++;
    ev(env, m, "OnCallIncoming", "(IIZLjava/lang/String;Ljava/lang/String;)V",
       in->id, callee->id, in->video ? JNI_TRUE : JNI_FALSE, js(env, in->from), js(env, in->to));
    ringer_check(env, m, ringingBefore);
    ev(env, m, "OnCallProceeding", "(ILjava/lang/String;)V", c->id, js(env, "Ringing"));
    notify_subscrs(env, m, c, "early");
    notify_subscrs(env, m, in, "early");
}

static void call_connected(JNIEnv *env, Module *m, Call *c) {
    ev(env, m, "OnCallConnected", "(ILjava/lang/String;Ljava/lang/String;Z)V",
       c->id, js(env, c->from), js(env, c->to), c->video ? JNI_TRUE : JNI_FALSE);
    notify_subscrs(env, m, c, "confirmed");
}

static void held(JNIEnv *env, Module *m, Call *c) {
    ev(env, m, "OnCallHeld", "(II)V", c->id, c->hold);
}

/* ---------- PelvifenCore: module ---------- */

#define CORE(m) JNAME(PelvifenCore, m)

JNIEXPORT jlong JNICALL CORE(module_1Create)(JNIEnv *env, jobject thiz) {
    Module *m = calloc(1, sizeof(Module));
    m->core = (*env)->NewWeakGlobalRef(env, thiz);
    m->home = dup("");
    return (jlong)(intptr_t)m;
}

JNIEXPORT jboolean JNICALL CORE(module_1IsInitialized)(JNIEnv *env, jobject thiz, jlong h) {
    return MOD(h)->initialized ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL CORE(module_1Initialize)(JNIEnv *env, jobject thiz, jlong h, jlong ini, jobject enc, jobject dec) {
    Module *m = MOD(h);
    if (m->initialized) return EOK;
    free(m->home);
    m->home = dup(rec_get(REC(ini), "HomeFolder"));
    m->initialized = 1;
    /* No licence key can be given to the stand-in: it always runs in trial mode */
    ev(env, m, "OnTrialModeNotified", "()V");
    return EOK;
}

JNIEXPORT jint JNICALL CORE(module_1UnInitialize)(JNIEnv *env, jobject thiz, jlong h) {
    Module *m = MOD(h);
    m->initialized = 0;   /* silences the events of what ends below */
    while (m->calls) end_leg(env, m, m->calls, 0);
    while (m->players) remove_item(&m->players, m->players);
    while (m->subscrs) remove_item(&m->subscrs, m->subscrs);
    for (Account *a = m->accs; a; a = a->next) a->reg = REG_NONE;
    return EOK;
}

JNIEXPORT jstring JNICALL CORE(module_1HomeFolder)(JNIEnv *env, jobject thiz, jlong h) { return js(env, MOD(h)->home); }
JNIEXPORT jstring JNICALL CORE(module_1Version)(JNIEnv *env, jobject thiz, jlong h) { return js(env, "1.0.0-standin"); }
JNIEXPORT jint JNICALL CORE(module_1VersionCode)(JNIEnv *env, jobject thiz, jlong h) { return 100; }

static void keep_network(JNIEnv *env, Rec *r, jstring dns, jboolean v4, jboolean v6) {
    rec_set_j(env, r, "Dns", dns);
    rec_set_int(r, "HasIpv4", v4 ? 1 : 0);
    rec_set_int(r, "HasIpv6", v6 ? 1 : 0);
}

JNIEXPORT void JNICALL CORE(module_1SetNetworkDetails)(JNIEnv *env, jobject thiz, jlong h, jlong ini, jstring dns,
                                                       jboolean v4, jboolean v6) {
    keep_network(env, REC(ini), dns, v4, v6);
}

JNIEXPORT void JNICALL CORE(module_1HandleNetworkChanges)(JNIEnv *env, jobject thiz, jlong h, jstring name, jint state,
                                                          jstring dns, jboolean v4, jboolean v6) {
    Module *m = MOD(h);
    rec_set_j(env, &m->net, "Name", name);
    keep_network(env, &m->net, dns, v4, v6);
    for (Account *a = m->accs; a; a = a->next) {
        if (state == NET_LOST && a->reg == REG_OK) {
            a->reg = REG_LOST;
            reg_event(env, m, a, REG_FAILED, "Network lost");
        } else if ((state == NET_RESTORED || state == NET_SWITCHED) && a->reg != REG_NONE) {
            a->reg = REG_OK;
            reg_event(env, m, a, REG_SUCCESS, "OK");
        }
    }
}

/* ---------- accounts ---------- */

static int check_acc(Module *m, Rec *r, int selfId) {
    if (!m->initialized) return ENotInitialized;
    if (!*rec_get(r, "SipServer") || !*rec_get(r, "SipExtension")) return EBadAccData;
    Account *same = find_acc_ext(m, rec_get(r, "SipServer"), rec_get(r, "SipExtension"), 0);
    return (same && same->id != selfId) ? EAccExists : EOK;
}

/* Looks an account up; on failure *err holds the code to return */
static Account *get_acc(Module *m, int id, int *err) {
    Account *a = m->initialized ? find_acc(m, id) : NULL;
    *err = !m->initialized ? ENotInitialized : !a ? EUnknownAcc : EOK;
    return a;
}

static void take_acc_data(Account *a, Rec *r) {
    free(a->server);
    free(a->ext);
    a->server = dup(rec_get(r, "SipServer"));
    a->ext = dup(rec_get(r, "SipExtension"));
}

JNIEXPORT jint JNICALL CORE(account_1Add)(JNIEnv *env, jobject thiz, jlong h, jlong acc, jobject out) {
    Module *m = MOD(h);
    int err = check_acc(m, REC(acc), 0);
    if (err) return err;
    Account *a = calloc(1, sizeof(Account));
    a->id = ++m->lastAccId;
    take_acc_data(a, REC(acc));
    a->next = m->accs;
    m->accs = a;
    set_out(env, out, a->id);
    if (rec_int(REC(acc), "ExpireTime") != 0) {
        a->reg = REG_OK;
        reg_event(env, m, a, REG_SUCCESS, "OK");
    }
    return EOK;
}

JNIEXPORT jint JNICALL CORE(account_1Update)(JNIEnv *env, jobject thiz, jlong h, jlong acc, jint id) {
    Module *m = MOD(h);
    int err;
    Account *a = get_acc(m, id, &err);
    if (!a) return err;
    err = check_acc(m, REC(acc), id);
    if (!err) take_acc_data(a, REC(acc));
    return err;
}

JNIEXPORT jint JNICALL CORE(account_1Register)(JNIEnv *env, jobject thiz, jlong h, jint id, jint expire) {
    Module *m = MOD(h);
    int err;
    Account *a = get_acc(m, id, &err);
    if (!a) return err;
    a->reg = expire ? REG_OK : REG_NONE;
    reg_event(env, m, a, expire ? REG_SUCCESS : REG_REMOVED, "OK");
    return EOK;
}

JNIEXPORT jint JNICALL CORE(account_1Unregister)(JNIEnv *env, jobject thiz, jlong h, jint id) {
    return CORE(account_1Register)(env, thiz, h, id, 0);
}

JNIEXPORT jint JNICALL CORE(account_1Delete)(JNIEnv *env, jobject thiz, jlong h, jint id) {
    Module *m = MOD(h);
    int err;
    Account *a = get_acc(m, id, &err);
    if (!a) return err;
    for (Call *c = m->calls; c; )
        if (c->accId == id) { hangup(env, m, c, 0); c = m->calls; } else c = c->next;
    for (Account **p = &m->accs; *p; p = &(*p)->next)
        if (*p == a) { *p = a->next; break; }
    free(a->server); free(a->ext); free(a);
    return EOK;
}

JNIEXPORT jstring JNICALL CORE(account_1GenInstId)(JNIEnv *env, jobject thiz, jlong h) {
    static int seeded;
    if (!seeded) { srand((unsigned)time(NULL) ^ (unsigned)(intptr_t)&seeded); seeded = 1; }
    char id[33];
    for (int i = 0; i < 32; i++) id[i] = "0123456789abcdef"[rand() % 16];
    id[32] = 0;
    return js(env, id);
}

/* ---------- calls ---------- */

/* Looks a call up; on failure *err holds the code to return */
static Call *get_call(Module *m, int id, int needConnected, int *err) {
    Call *c = m->initialized ? find_call(m, id) : NULL;
    *err = !m->initialized ? ENotInitialized : !c ? EUnknownCall : (needConnected && c->state != CONNECTED) ? EBadCallState : EOK;
    return *err ? NULL : c;
}

JNIEXPORT jint JNICALL CORE(call_1Invite)(JNIEnv *env, jobject thiz, jlong h, jlong dest, jobject out) {
    Module *m = MOD(h);
    if (!m->initialized) return ENotInitialized;
    Account *a = find_acc(m, rec_int(REC(dest), "AccountId"));
    if (!a) return EUnknownAcc;
    if (a->reg != REG_OK) return EAccNotRegistered;
    if (!*rec_get(REC(dest), "Extension")) return EBadExtension;
    Call *c = new_leg(m, a, rec_get(REC(dest), "Extension"), 0);
    c->video = rec_int(REC(dest), "VideoCall");
    set_out(env, out, c->id);
    route_call(env, m, c, REC(dest));
    return EOK;
}

JNIEXPORT jint JNICALL CORE(call_1Accept)(JNIEnv *env, jobject thiz, jlong h, jint id, jboolean video) {
    Module *m = MOD(h);
    int err;
    Call *c = get_call(m, id, 0, &err);
    if (!c) return err;
    if (!c->incoming || c->state != RINGING || !c->peer) return EBadCallState;
    int ringingBefore = m->ringing--;
    c->state = c->peer->state = CONNECTED;
    c->video = c->peer->video = c->video && video;
    call_connected(env, m, c);
    call_connected(env, m, c->peer);
    ringer_check(env, m, ringingBefore);
    return EOK;
}

JNIEXPORT jint JNICALL CORE(call_1Reject)(JNIEnv *env, jobject thiz, jlong h, jint id, jint code) {
    Module *m = MOD(h);
    int err;
    Call *c = get_call(m, id, 0, &err);
    if (!c) return err;
    if (!c->incoming || c->state != RINGING) return EBadCallState;
    hangup(env, m, c, code);
    return EOK;
}

JNIEXPORT jint JNICALL CORE(call_1Bye)(JNIEnv *env, jobject thiz, jlong h, jint id) {
    Module *m = MOD(h);
    int err;
    Call *c = get_call(m, id, 0, &err);
    if (!c) return err;
    hangup(env, m, c, 0);
    return EOK;
}

JNIEXPORT jint JNICALL CORE(call_1Hold)(JNIEnv *env, jobject thiz, jlong h, jint id) {
    Module *m = MOD(h);
    int err;
    Call *c = get_call(m, id, 1, &err);
    if (!c) return err;
    c->hold ^= HOLD_LOCAL;
    held(env, m, c);
    if (c->peer) {
        c->peer->hold ^= HOLD_REMOTE;
        held(env, m, c->peer);
    }
    return EOK;
}

JNIEXPORT jint JNICALL CORE(call_1GetHoldState)(JNIEnv *env, jobject thiz, jlong h, jint id, jobject out) {
    int err;
    Call *c = get_call(MOD(h), id, 0, &err);
    if (c) set_out(env, out, c->hold);
    return err;
}

JNIEXPORT jint JNICALL CORE(call_1GetVideoState)(JNIEnv *env, jobject thiz, jlong h, jint id, jobject out) {
    int err;
    Call *c = get_call(MOD(h), id, 0, &err);
    if (c) set_out(env, out, c->video && !c->camMuted);
    return err;
}

JNIEXPORT jstring JNICALL CORE(call_1GetSipHeader)(JNIEnv *env, jobject thiz, jlong h, jint id, jstring name) {
    int err;
    Call *c = get_call(MOD(h), id, 0, &err);
    if (!c || !c->incoming) return js(env, "");
    char *n = cstr(env, name);
    const char *v = strcasecmp(n, "From") == 0 ? c->from : strcasecmp(n, "To") == 0 ? c->to : rec_get(&c->hdrs, n);
    free(n);
    return js(env, v);
}

JNIEXPORT jint JNICALL CORE(call_1MuteMic)(JNIEnv *env, jobject thiz, jlong h, jint id, jboolean mute) {
    int err;
    Call *c = get_call(MOD(h), id, 0, &err);
    if (c) c->micMuted = mute;
    return err;
}

JNIEXPORT jint JNICALL CORE(call_1MuteCam)(JNIEnv *env, jobject thiz, jlong h, jint id, jboolean mute) {
    int err;
    Call *c = get_call(MOD(h), id, 0, &err);
    if (c) c->camMuted = mute;
    return err;
}

JNIEXPORT jint JNICALL CORE(call_1Renegotiate)(JNIEnv *env, jobject thiz, jlong h, jint id) {
    int err;
    get_call(MOD(h), id, 1, &err);
    return err;
}

/* DTMF tone codes: 0-9 digits, 10 '*', 11 '#', 12-15 'A'-'D'; -1 for anything else */
static int dtmf_tone(char ch) {
    if (ch >= '0' && ch <= '9') return ch - '0';
    if (ch == '*') return 10;
    if (ch == '#') return 11;
    if (ch >= 'A' && ch <= 'D') return 12 + ch - 'A';
    return -1;
}

JNIEXPORT jint JNICALL CORE(call_1SendDtmf)(JNIEnv *env, jobject thiz, jlong h, jint id, jstring dtmfs, jint duration,
                                           jint gap, jint method) {
    Module *m = MOD(h);
    int err;
    Call *c = get_call(m, id, 1, &err);
    if (!c) return err;
    char *s = cstr(env, dtmfs);
    for (char *p = s; *p; p++)
        if (dtmf_tone(*p) < 0) { free(s); return EBadDtmf; }
    for (char *p = s; *p && c->peer; p++)
        ev(env, m, "OnCallDtmfReceived", "(II)V", c->peer->id, dtmf_tone(*p));
    free(s);
    return EOK;
}

JNIEXPORT jint JNICALL CORE(call_1PlayFile)(JNIEnv *env, jobject thiz, jlong h, jint id, jstring path, jboolean loop,
                                           jobject out) {
    Module *m = MOD(h);
    int err;
    if (!get_call(m, id, 0, &err)) return err;
    char *p = cstr(env, path);
    FILE *f = fopen(p, "rb");
    free(p);
    Item *pl = calloc(1, sizeof(Item));
    pl->id = ++m->lastPlayerId;
    pl->ref = id;
    set_out(env, out, pl->id);
    if (f) {
        fclose(f);
        pl->next = m->players;
        m->players = pl;
    }
    ev(env, m, "OnPlayerState", "(II)V", pl->id, f ? PLAYER_STARTED : PLAYER_FAILED);
    if (!f) free(pl);
    return EOK;
}

JNIEXPORT jint JNICALL CORE(call_1StopPlayFile)(JNIEnv *env, jobject thiz, jlong h, jint playerId) {
    Module *m = MOD(h);
    Item *pl = find_item(m->players, playerId);
    if (!pl) return EUnknownPlayer;
    remove_item(&m->players, pl);
    ev(env, m, "OnPlayerState", "(II)V", playerId, PLAYER_STOPPED);
    return EOK;
}

JNIEXPORT jint JNICALL CORE(call_1RecordFile)(JNIEnv *env, jobject thiz, jlong h, jint id, jstring path) {
    int err;
    Call *c = get_call(MOD(h), id, 0, &err);
    if (!c) return err;
    char *p = cstr(env, path);
    FILE *f = fopen(p, "wb");
    free(p);
    if (!f) return EFileCreate;
    if (c->rec) fclose(c->rec);
    c->rec = f;
    return EOK;
}

JNIEXPORT jint JNICALL CORE(call_1StopRecordFile)(JNIEnv *env, jobject thiz, jlong h, jint id) {
    int err;
    Call *c = get_call(MOD(h), id, 0, &err);
    if (!c) return err;
    if (!c->rec) return ENotRecording;
    fclose(c->rec);
    c->rec = NULL;
    return EOK;
}

JNIEXPORT jint JNICALL CORE(call_1TransferBlind)(JNIEnv *env, jobject thiz, jlong h, jint id, jstring toExt) {
    Module *m = MOD(h);
    int err;
    Call *c = get_call(m, id, 1, &err);
    if (!c) return err;
    if (!c->peer) return EBadCallState;
    Account *a = find_acc(m, c->peer->accId);
    if (!a || a->reg != REG_OK) return EAccNotRegistered;
    char *ext = cstr(env, toExt);
    if (!*ext) { free(ext); return EBadExtension; }
    Call *redirected = new_leg(m, a, ext, 0);
    char *referTo = sip_uri(ext, a->server);
    ev(env, m, "OnCallRedirected", "(IILjava/lang/String;)V", c->peer->id, redirected->id, js(env, referTo));
    ev(env, m, "OnCallTransferred", "(II)V", c->id, 200);
    free(referTo);
    free(ext);
    route_call(env, m, redirected, NULL);
    hangup(env, m, c, 0);
    return EOK;
}

JNIEXPORT jint JNICALL CORE(call_1TransferAttended)(JNIEnv *env, jobject thiz, jlong h, jint fromId, jint toId) {
    Module *m = MOD(h);
    int err;
    Call *from = get_call(m, fromId, 1, &err);
    if (!from) return err;
    Call *to = get_call(m, toId, 1, &err);
    if (!to) return err;
    if (from == to || from->peer == to || !from->peer || !to->peer) return EBadCallState;
    ev(env, m, "OnCallTransferred", "(II)V", fromId, 200);
    Call *a = from->peer, *b = to->peer;
    a->peer = b;
    b->peer = a;
    from->peer = to->peer = NULL;
    end_leg(env, m, from, 0);
    end_leg(env, m, to, 0);
    return EOK;
}

/* ---------- conference, video ---------- */

JNIEXPORT jint JNICALL CORE(mixer_1SwitchToCall)(JNIEnv *env, jobject thiz, jlong h, jint id) {
    Module *m = MOD(h);
    int err;
    if (!get_call(m, id, 1, &err)) return err;
    ev(env, m, "OnCallSwitched", "(I)V", id);
    return EOK;
}

JNIEXPORT jint JNICALL CORE(mixer_1MakeConference)(JNIEnv *env, jobject thiz, jlong h) {
    Module *m = MOD(h);
    if (!m->initialized) return ENotInitialized;
    int calls = 0;   /* both legs of a call between two of the module's accounts count once */
    for (Call *c = m->calls; c; c = c->next)
        if (c->state == CONNECTED && (!c->peer || c->id < c->peer->id)) calls++;
    return calls >= 2 ? EOK : EConfCalls;
}

JNIEXPORT jint JNICALL CORE(dvc_1SetVideoParams)(JNIEnv *env, jobject thiz, jlong h, jlong vdo) {
    Module *m = MOD(h);
    static const char *keys[] = {"Width", "Height", "Framerate"};
    for (int i = 0; i < 3; i++)
        if (rec_int(REC(vdo), keys[i]) != 0) rec_set_int(&m->video, keys[i], rec_int(REC(vdo), keys[i]));
    return EOK;
}

JNIEXPORT jint JNICALL CORE(call_1SetVideoRenderer)(JNIEnv *env, jobject thiz, jlong h, jint id, jobject sink) {
    int err;
    Call *c = get_call(MOD(h), id, 0, &err);
    if (!c) return err;
    if (c->sink) (*env)->DeleteGlobalRef(env, c->sink);
    c->sink = sink ? (*env)->NewGlobalRef(env, sink) : NULL;
    return EOK;
}

/* WebRTC's NativeCapturerObserver over a stand-in source whose natives are in libpelvifenMedia */
JNIEXPORT jobject JNICALL CORE(call_1CreateCapturerObserver)(JNIEnv *env, jobject thiz, jlong h) {
    jclass cls = (*env)->FindClass(env, "org/webrtc/NativeCapturerObserver");
    if (!cls) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
    return (*env)->NewObject(env, cls, ctor, (jlong)(intptr_t)calloc(1, sizeof(VideoSource)));
}

/* ---------- subscriptions ---------- */

JNIEXPORT jint JNICALL CORE(subscr_1Create)(JNIEnv *env, jobject thiz, jlong h, jlong data, jobject out) {
    Module *m = MOD(h);
    if (!m->initialized) return ENotInitialized;
    if (!find_acc(m, rec_int(REC(data), "AccountId"))) return EUnknownAcc;
    if (!*rec_get(REC(data), "Extension")) return EBadExtension;
    Item *s = calloc(1, sizeof(Item));
    s->id = ++m->lastSubscrId;
    s->ref = rec_int(REC(data), "AccountId");
    s->ext = dup(rec_get(REC(data), "Extension"));
    s->next = m->subscrs;
    m->subscrs = s;
    set_out(env, out, s->id);
    ev(env, m, "OnSubscriptionState", "(IILjava/lang/String;)V", s->id, SUBSCR_CREATED, js(env, "OK"));
    return EOK;
}

JNIEXPORT jint JNICALL CORE(subscr_1Destroy)(JNIEnv *env, jobject thiz, jlong h, jint id) {
    Module *m = MOD(h);
    Item *s = find_item(m->subscrs, id);
    if (!s) return EUnknownSubscr;
    remove_item(&m->subscrs, s);
    ev(env, m, "OnSubscriptionState", "(IILjava/lang/String;)V", id, SUBSCR_DESTROYED, js(env, "OK"));
    return EOK;
}

/* ---------- error texts ---------- */

JNIEXPORT jstring JNICALL CORE(getErrorText)(JNIEnv *env, jobject thiz, jint code) {
    const char *t;
    switch (code) {
        case EOK: t = "Success"; break;
        case ENotInitialized: t = "Module is not initialized"; break;
        case EBadAccData: t = "Account needs a SIP server and an extension"; break;
        case EAccExists: t = "An account with this extension already exists on this server"; break;
        case EUnknownAcc: t = "Unknown account id"; break;
        case EAccNotRegistered: t = "Account is not registered"; break;
        case EBadExtension: t = "Extension is empty"; break;
        case EUnknownCall: t = "Unknown call id"; break;
        case EBadCallState: t = "Call is in a wrong state for this operation"; break;
        case EBadDtmf: t = "Invalid DTMF symbol"; break;
        case EUnknownPlayer: t = "Unknown player id"; break;
        case EFileCreate: t = "Can't create the file"; break;
        case ENotRecording: t = "Call is not recording"; break;
        case EConfCalls: t = "Conference needs two or more connected calls"; break;
        case EUnknownSubscr: t = "Unknown subscription id"; break;
        case EMicPermRequired: t = "Microphone permission is required"; break;
        default: t = "Unknown error";
    }
    return js(env, t);
}
