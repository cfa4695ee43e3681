/*
 * Stand-in for libHMViewerJNI.so, the device vendor's native camera viewer behind
 * com.weldenor.homemonitor.HomeMonitor. It implements every native method HomeMonitor declares and
 * keeps the viewer's state in memory: whether the viewer is initialised and started, the streams
 * started (ids and mute state) and the renderers attached to them (ids).
 *
 * It does no networking and no video decoding. A stream started with startVideoLocal is reported
 * connected through connectionStatusCallback, and disconnected when it stops, but no frame ever
 * arrives: the renderer callbacks are never made and the render calls find no picture to draw.
 * Backend channels (startVideo, sendCommand, getSingleImages) need the server set with
 * setServerUrl, which this stand-in never contacts, so they fail with errorCallback.
 *
 * Callbacks into HomeMonitor run on the calling thread, after the state lock is released.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_STREAMS 64
#define MAX_RENDERERS 64

enum { OPENGL = 1, HWH264 = 2 };

/* A slot with id 0 is free. */
struct stream {
    jint id;
    int muted;
};

struct renderer {
    jint id;
    int kind;
    jint stream_id;
};

static pthread_mutex_t state_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t opengl_lock = PTHREAD_MUTEX_INITIALIZER;

static char *server_url;
static int viewer_initialised;
static int viewer_started;
static int all_muted = 1; /* mute state a new stream starts with; set by muteAll/unmuteAll */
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

static void backend_unreachable(JNIEnv *env, jobject hm, jint channel)
{
    char message[512];
    pthread_mutex_lock(&state_lock);
    snprintf(message, sizeof message, "no connection to the backend %s", server_url ? server_url : "(none)");
    pthread_mutex_unlock(&state_lock);
    error_callback(env, hm, message, channel);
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

static struct renderer *find_renderer(jint id, int kind)
{
    int i;
    for (i = 0; id != 0 && i < MAX_RENDERERS; i++)
        if (renderers[i].id == id && renderers[i].kind == kind)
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

/* Returns a new renderer id, or 0 when the stream is not running or no slot is free. */
static jint request_renderer(jint stream_id, int kind)
{
    jint id = 0;
    int i;
    pthread_mutex_lock(&state_lock);
    if (find_stream(stream_id) != NULL) {
        for (i = 0; i < MAX_RENDERERS; i++) {
            if (renderers[i].id == 0) {
                id = ++last_renderer_id;
                renderers[i].id = id;
                renderers[i].kind = kind;
                renderers[i].stream_id = stream_id;
                break;
            }
        }
    }
    pthread_mutex_unlock(&state_lock);
    return id;
}

static void stop_renderer(jint id, int kind)
{
    struct renderer *r;
    pthread_mutex_lock(&state_lock);
    r = find_renderer(id, kind);
    if (r != NULL)
        r->id = 0;
    pthread_mutex_unlock(&state_lock);
}

/* Width, height and aspect only matter for drawing, which never happens here. */
static jboolean init_renderer(jint id, int kind)
{
    int found;
    pthread_mutex_lock(&state_lock);
    found = find_renderer(id, kind) != NULL;
    pthread_mutex_unlock(&state_lock);
    return found ? JNI_TRUE : JNI_FALSE;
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

static void set_all_muted(int muted)
{
    int i;
    pthread_mutex_lock(&state_lock);
    all_muted = muted;
    for (i = 0; i < MAX_STREAMS; i++)
        streams[i].muted = muted;
    pthread_mutex_unlock(&state_lock);
}

/* Viewer */

JNIEXPORT void JNICALL Java_com_weldenor_homemonitor_HomeMonitor_setServerUrl
  (JNIEnv *env, jobject thiz, jstring url)
{
    const char *chars = url != NULL ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
    char *copy = chars != NULL ? strdup(chars) : NULL;
    if (chars != NULL)
        (*env)->ReleaseStringUTFChars(env, url, chars);
    pthread_mutex_lock(&state_lock);
    free(server_url);
    server_url = copy;
    pthread_mutex_unlock(&state_lock);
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

/* Stops every stream (each reported disconnected) and drops every renderer. */
JNIEXPORT void JNICALL Java_com_weldenor_homemonitor_HomeMonitor_stopViewer
  (JNIEnv *env, jobject thiz)
{
    jint stopped[MAX_STREAMS];
    int count = 0, i;
    pthread_mutex_lock(&state_lock);
    for (i = 0; i < MAX_STREAMS; i++) {
        if (streams[i].id != 0)
            stopped[count++] = streams[i].id;
        streams[i].id = 0;
    }
    for (i = 0; i < MAX_RENDERERS; i++)
        renderers[i].id = 0;
    viewer_started = 0;
    pthread_mutex_unlock(&state_lock);
    for (i = 0; i < count && !(*env)->ExceptionCheck(env); i++)
        connection_status_callback(env, thiz, stopped[i], JNI_FALSE);
}

JNIEXPORT void JNICALL Java_com_weldenor_homemonitor_HomeMonitor_finalizeViewer
  (JNIEnv *env, jobject thiz)
{
    Java_com_weldenor_homemonitor_HomeMonitor_stopViewer(env, thiz);
    pthread_mutex_lock(&state_lock);
    viewer_initialised = 0;
    pthread_mutex_unlock(&state_lock);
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
                streams[i].muted = all_muted;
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

JNIEXPORT void JNICALL Java_com_weldenor_homemonitor_HomeMonitor_muteAll
  (JNIEnv *env, jobject thiz)
{
    set_all_muted(1);
}

JNIEXPORT void JNICALL Java_com_weldenor_homemonitor_HomeMonitor_unmuteAll
  (JNIEnv *env, jobject thiz)
{
    set_all_muted(0);
}

/* Bytes received from cameras and the backend: none here. */
JNIEXPORT jlong JNICALL Java_com_weldenor_homemonitor_HomeMonitor_getTotalUsage
  (JNIEnv *env, jobject thiz)
{
    return 0;
}

/* Backend channels */

JNIEXPORT jboolean JNICALL Java_com_weldenor_homemonitor_HomeMonitor_startVideo
  (JNIEnv *env, jobject thiz, jint chnId, jboolean keepAspect)
{
    backend_unreachable(env, thiz, chnId);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_weldenor_homemonitor_HomeMonitor_sendCommand
  (JNIEnv *env, jobject thiz, jint chnId, jstring jsonRpcStr)
{
    backend_unreachable(env, thiz, chnId);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_weldenor_homemonitor_HomeMonitor_getSingleImages
  (JNIEnv *env, jobject thiz, jint chnId, jboolean keepAspect, jfloat expectedZoomRatio)
{
    backend_unreachable(env, thiz, chnId);
    return JNI_FALSE;
}

/* OpenGL renderers */

JNIEXPORT jint JNICALL Java_com_weldenor_homemonitor_HomeMonitor_requestOpenGLRenderer
  (JNIEnv *env, jobject thiz, jint hmViewerId)
{
    return request_renderer(hmViewerId, OPENGL);
}

JNIEXPORT void JNICALL Java_com_weldenor_homemonitor_HomeMonitor_stopOpenGLRenderer
  (JNIEnv *env, jobject thiz, jint rendererId)
{
    stop_renderer(rendererId, OPENGL);
}

JNIEXPORT jboolean JNICALL Java_com_weldenor_homemonitor_HomeMonitor_initOpenGLRenderer
  (JNIEnv *env, jobject thiz, jint rendererId, jint width, jint height, jboolean keepAspectRatio)
{
    return init_renderer(rendererId, OPENGL);
}

/* No picture is ever decoded, so nothing is drawn. */
JNIEXPORT jboolean JNICALL Java_com_weldenor_homemonitor_HomeMonitor_renderOpenGL
  (JNIEnv *env, jobject thiz, jint rendererId)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_weldenor_homemonitor_HomeMonitor_renderOpenGLToImage
  (JNIEnv *env, jobject thiz, jint rendererId)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_weldenor_homemonitor_HomeMonitor_lockOpenGLMutex
  (JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&opengl_lock);
}

JNIEXPORT void JNICALL Java_com_weldenor_homemonitor_HomeMonitor_unlockOpenGLMutex
  (JNIEnv *env, jobject thiz)
{
    pthread_mutex_unlock(&opengl_lock);
}

/* Hardware H.264 renderers */

JNIEXPORT jint JNICALL Java_com_weldenor_homemonitor_HomeMonitor_requestHwH264Renderer
  (JNIEnv *env, jobject thiz, jint hmViewerId)
{
    return request_renderer(hmViewerId, HWH264);
}

JNIEXPORT void JNICALL Java_com_weldenor_homemonitor_HomeMonitor_stopHwH264Renderer
  (JNIEnv *env, jobject thiz, jint rendererId)
{
    stop_renderer(rendererId, HWH264);
}

JNIEXPORT jboolean JNICALL Java_com_weldenor_homemonitor_HomeMonitor_initHwH264Renderer
  (JNIEnv *env, jobject thiz, jint rendererId, jint width, jint height, jboolean keepAspectRatio)
{
    return init_renderer(rendererId, HWH264);
}

/* No NAL unit is ever received, so there is none to hand to hwH264RendererCallback. */
JNIEXPORT jboolean JNICALL Java_com_weldenor_homemonitor_HomeMonitor_renderHwH264
  (JNIEnv *env, jobject thiz, jint rendererId)
{
    return JNI_FALSE;
}
