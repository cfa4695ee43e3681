/*
 * Stand-in for libHMViewerJNI.so, the device vendor's native camera viewer behind
 * com.weldenor.homemonitor.HomeMonitor. It implements only the native methods the app reaches:
 * viewer setup, local streams (startVideoLocal, stopVideo, mute, unmute, muteAll) and the hardware
 * H.264 renderers attached to them. Calling any other would throw UnsatisfiedLinkError. It keeps
 * the viewer's state in memory and does no networking and no video decoding: a stream is reported
 * connected through connectionStatusCallback, and disconnected when it stops, but no frame ever
 * arrives, so hwH264RendererCallback is never made.
 *
 * Callbacks into HomeMonitor run on the calling thread, after the state lock is released.
 */
#include <jni.h>
#include <pthread.h>

#define MAX_STREAMS 64
#define MAX_RENDERERS 64

/* A slot with id 0 is free. */
struct stream {
    jint id;
    int muted;
};

struct renderer {
    jint id;
    jint stream_id;
};

static pthread_mutex_t state_lock = PTHREAD_MUTEX_INITIALIZER;

static int viewer_initialised;
static int viewer_started;
static jint last_stream_id;
static jint last_renderer_id;
static struct stream streams[MAX_STREAMS];
static struct renderer renderers[MAX_RENDERERS];

/* Callbacks: private HomeMonitor methods, found by name and signature. */

static void connection_status_callback(JNIEnv *env, jobject hm, jint id, jboolean connected)
{
    jclass cls = (*env)->GetObjectClass(env, hm);
    jmethodID m = (*env)->GetMethodID(env, cls, "connectionStatusCallback", "(IZ)V");
    (*env)->DeleteLocalRef(env, cls);
    if (m != NULL)
        (*env)->CallVoidMethod(env, hm, m, id, connected);
}

static void error_callback(JNIEnv *env, jobject hm, const char *message, jint id)
{
    jclass cls = (*env)->GetObjectClass(env, hm);
    jmethodID m = (*env)->GetMethodID(env, cls, "errorCallback", "(Ljava/lang/String;I)V");
    jstring text;
    (*env)->DeleteLocalRef(env, cls);
    if (m == NULL)
        return;
    text = (*env)->NewStringUTF(env, message);
    if (text != NULL) {
        (*env)->CallVoidMethod(env, hm, m, text, id);
        (*env)->DeleteLocalRef(env, text);
    }
}

/* Lookups; call with state_lock held. */

static struct stream *find_stream(jint id)
{
    int i;
    for (i = 0; id != 0 && i < MAX_STREAMS; i++)
        if (streams[i].id == id)
            return &streams[i];
    return NULL;
}

static struct renderer *find_renderer(jint id)
{
    int i;
    for (i = 0; id != 0 && i < MAX_RENDERERS; i++)
        if (renderers[i].id == id)
            return &renderers[i];
    return NULL;
}

static void drop_renderers_of(jint stream_id)
{
    int i;
    for (i = 0; i < MAX_RENDERERS; i++)
        if (renderers[i].stream_id == stream_id)
            renderers[i].id = 0;
}

static void set_muted(jint id, int muted)
{
    struct stream *s;
    pthread_mutex_lock(&state_lock);
    s = find_stream(id);
    if (s != NULL)
        s->muted = muted;
    pthread_mutex_unlock(&state_lock);
}

/* Viewer */

/* The backend's URL: this stand-in never contacts the backend. */
JNIEXPORT void JNICALL Java_com_weldenor_homemonitor_HomeMonitor_setServerUrl
  (JNIEnv *env, jobject thiz, jstring url)
{
}

/* The certificates are for TLS to the backend, which this stand-in never contacts. */
JNIEXPORT void JNICALL Java_com_weldenor_homemonitor_HomeMonitor_setCACertificatePath
  (JNIEnv *env, jobject thiz, jstring path)
{
}

JNIEXPORT void JNICALL Java_com_weldenor_homemonitor_HomeMonitor_initViewer
  (JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&state_lock);
    viewer_initialised = 1;
    pthread_mutex_unlock(&state_lock);
}

/* No remote configuration is fetched, so the repository URL (empty in the app) is not used. */
JNIEXPORT void JNICALL Java_com_weldenor_homemonitor_HomeMonitor_startViewer
  (JNIEnv *env, jobject thiz, jstring urlToConfRepository)
{
    int ok;
    pthread_mutex_lock(&state_lock);
    ok = viewer_initialised;
    if (ok)
        viewer_started = 1;
    pthread_mutex_unlock(&state_lock);
    if (!ok)
        error_callback(env, thiz, "viewer not initialised", 0);
}

/* Streams */

/* Starts a stream for the camera URI; returns its id, or 0 (with errorCallback) on failure. */
JNIEXPORT jint JNICALL Java_com_weldenor_homemonitor_HomeMonitor_startVideoLocal
  (JNIEnv *env, jobject thiz, jstring sdpFileName)
{
    const char *failure = NULL;
    jint id = 0;
    int i;
    pthread_mutex_lock(&state_lock);
    if (!viewer_started) {
        failure = "viewer not started";
    } else {
        failure = "too many streams";
        for (i = 0; i < MAX_STREAMS; i++) {
            if (streams[i].id == 0) {
                id = ++last_stream_id;
                streams[i].id = id;
                streams[i].muted = 1;
                failure = NULL;
                break;
            }
        }
    }
    pthread_mutex_unlock(&state_lock);
    if (failure != NULL)
        error_callback(env, thiz, failure, 0);
    else
        connection_status_callback(env, thiz, id, JNI_TRUE);
    return id;
}

/* Stops the stream and its renderers, so nothing calls back for them any more. */
JNIEXPORT void JNICALL Java_com_weldenor_homemonitor_HomeMonitor_stopVideo
  (JNIEnv *env, jobject thiz, jint hmViewerId)
{
    struct stream *s;
    pthread_mutex_lock(&state_lock);
    s = find_stream(hmViewerId);
    if (s != NULL) {
        s->id = 0;
        drop_renderers_of(hmViewerId);
    }
    pthread_mutex_unlock(&state_lock);
    if (s != NULL)
        connection_status_callback(env, thiz, hmViewerId, JNI_FALSE);
}

JNIEXPORT void JNICALL Java_com_weldenor_homemonitor_HomeMonitor_mute
  (JNIEnv *env, jobject thiz, jint hmViewerId)
{
    set_muted(hmViewerId, 1);
}

JNIEXPORT void JNICALL Java_com_weldenor_homemonitor_HomeMonitor_unmute
  (JNIEnv *env, jobject thiz, jint hmViewerId)
{
    set_muted(hmViewerId, 0);
}

/* Mutes the running streams; a stream started later is muted already. */
JNIEXPORT void JNICALL Java_com_weldenor_homemonitor_HomeMonitor_muteAll
  (JNIEnv *env, jobject thiz)
{
    int i;
    pthread_mutex_lock(&state_lock);
    for (i = 0; i < MAX_STREAMS; i++)
        streams[i].muted = 1;
    pthread_mutex_unlock(&state_lock);
}

/* Hardware H.264 renderers */

/* Returns a new renderer id, or 0 when the stream is not running or no slot is free. */
JNIEXPORT jint JNICALL Java_com_weldenor_homemonitor_HomeMonitor_requestHwH264Renderer
  (JNIEnv *env, jobject thiz, jint hmViewerId)
{
    jint id = 0;
    int i;
    pthread_mutex_lock(&state_lock);
    if (find_stream(hmViewerId) != NULL) {
        for (i = 0; i < MAX_RENDERERS; i++) {
            if (renderers[i].id == 0) {
                id = ++last_renderer_id;
                renderers[i].id = id;
                renderers[i].stream_id = hmViewerId;
                break;
            }
        }
    }
    pthread_mutex_unlock(&state_lock);
    return id;
}

JNIEXPORT void JNICALL Java_com_weldenor_homemonitor_HomeMonitor_stopHwH264Renderer
  (JNIEnv *env, jobject thiz, jint rendererId)
{
    struct renderer *r;
    pthread_mutex_lock(&state_lock);
    r = find_renderer(rendererId);
    if (r != NULL)
        r->id = 0;
    pthread_mutex_unlock(&state_lock);
}

/* Width, height and aspect only matter for drawing, which never happens here. */
JNIEXPORT jboolean JNICALL Java_com_weldenor_homemonitor_HomeMonitor_initHwH264Renderer
  (JNIEnv *env, jobject thiz, jint rendererId, jint width, jint height, jboolean keepAspectRatio)
{
    int found;
    pthread_mutex_lock(&state_lock);
    found = find_renderer(rendererId) != NULL;
    pthread_mutex_unlock(&state_lock);
    return found ? JNI_TRUE : JNI_FALSE;
}
