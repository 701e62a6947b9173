/*
 * A plain stand-in for Stockfish's native library (libstockfishjni), which is not rebuilt here.
 * It defines the five external functions of ui/StockfishEngine and hands the work, over UCI, to
 * Debian's `stockfish` package (/usr/games/stockfish): one engine process per handle. The data
 * directory is taken and not used, because Debian's engine carries its own network.
 * Maven's stubs profile builds it into target/native (see pom.xml and README.md, "Stand-ins").
 */
#include <jni.h>
#include <spawn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#define ENGINE "/usr/games/stockfish"

extern char **environ;

typedef struct {
    pid_t pid;
    FILE *in;
    FILE *out;
} Engine;

/* Reads lines until one starts with prefix; returns it (owned by *line), or NULL at the end. */
static char *read_until(Engine *engine, const char *prefix, char **line, size_t *size,
                        void (*each)(const char *, void *), void *data) {
    while (getline(line, size, engine->out) >= 0) {
        if (strncmp(*line, prefix, strlen(prefix)) == 0) return *line;
        if (each) each(*line, data);
    }
    return NULL;
}

static int wait_for(Engine *engine, const char *prefix) {
    char *line = NULL;
    size_t size = 0;
    int found = read_until(engine, prefix, &line, &size, NULL, NULL) != NULL;
    free(line);
    return found;
}

static void destroy(Engine *engine) {
    if (engine->in) {
        fputs("quit\n", engine->in);
        fclose(engine->in);
    }
    if (engine->out) fclose(engine->out);
    waitpid(engine->pid, NULL, 0);
    free(engine);
}

JNIEXPORT jlong JNICALL Java_com_pellavel_chess_ui_StockfishEngine_nativeCreate(
        JNIEnv *env, jobject self, jstring dataDirectory) {
    int to_engine[2], from_engine[2];
    if (pipe(to_engine) != 0) return 0;
    if (pipe(from_engine) != 0) {
        close(to_engine[0]);
        close(to_engine[1]);
        return 0;
    }
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_adddup2(&actions, to_engine[0], STDIN_FILENO);
    posix_spawn_file_actions_adddup2(&actions, from_engine[1], STDOUT_FILENO);
    posix_spawn_file_actions_addclose(&actions, to_engine[1]);
    posix_spawn_file_actions_addclose(&actions, from_engine[0]);
    char *argv[] = {ENGINE, NULL};
    Engine *engine = calloc(1, sizeof(Engine));
    int failed = posix_spawn(&engine->pid, ENGINE, &actions, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&actions);
    close(to_engine[0]);
    close(from_engine[1]);
    if (failed) {
        close(to_engine[1]);
        close(from_engine[0]);
        free(engine);
        return 0;
    }
    engine->in = fdopen(to_engine[1], "w");
    engine->out = fdopen(from_engine[0], "r");
    setvbuf(engine->in, NULL, _IOLBF, 0);
    fputs("uci\n", engine->in);
    if (!wait_for(engine, "uciok")) {
        destroy(engine);
        return 0;
    }
    return (jlong) (intptr_t) engine;
}

JNIEXPORT void JNICALL Java_com_pellavel_chess_ui_StockfishEngine_nativeConfigure(
        JNIEnv *env, jobject self, jlong handle, jint threads, jint hashMb, jint skillLevel,
        jboolean limitStrength, jint elo) {
    Engine *engine = (Engine *) (intptr_t) handle;
    fprintf(engine->in, "setoption name Threads value %d\n", threads);
    fprintf(engine->in, "setoption name Hash value %d\n", hashMb);
    fprintf(engine->in, "setoption name Skill Level value %d\n", skillLevel);
    fprintf(engine->in, "setoption name UCI_LimitStrength value %s\n", limitStrength ? "true" : "false");
    /* Debian's 15.1 ignores an Elo below its minimum, 1350 (newer engines go down to 1320). */
    fprintf(engine->in, "setoption name UCI_Elo value %d\n", elo < 1350 ? 1350 : elo);
    fputs("isready\n", engine->in);
    wait_for(engine, "readyok");
}

typedef struct {
    int cp;
    int mate;
} Score;

/* Keeps the last "score cp N" or "score mate N" of the engine's info lines. */
static void take_score(const char *line, void *data) {
    Score *score = data;
    const char *found = strstr(line, " score ");
    if (strncmp(line, "info ", 5) != 0 || !found) return;
    if (sscanf(found, " score cp %d", &score->cp) == 1) {
        score->mate = 0;
    } else if (sscanf(found, " score mate %d", &score->mate) == 1) {
        score->cp = 0;
    }
}

/* Searches fen for moveTimeMs and writes the best move, or a blank for "(none)", into move. */
static void search(JNIEnv *env, Engine *engine, jstring fen, jint moveTimeMs, char *move,
                   Score *score) {
    const char *position = (*env)->GetStringUTFChars(env, fen, NULL);
    fprintf(engine->in, "position fen %s\ngo movetime %d\n", position, moveTimeMs);
    (*env)->ReleaseStringUTFChars(env, fen, position);
    char *line = NULL;
    size_t size = 0;
    move[0] = '\0';
    if (read_until(engine, "bestmove ", &line, &size, score ? take_score : NULL, score)
            && sscanf(line, "bestmove %15s", move) == 1 && strcmp(move, "(none)") == 0) {
        move[0] = '\0';
    }
    free(line);
}

JNIEXPORT jstring JNICALL Java_com_pellavel_chess_ui_StockfishEngine_nativeBestMove(
        JNIEnv *env, jobject self, jlong handle, jstring fen, jint moveTimeMs) {
    char move[16];
    search(env, (Engine *) (intptr_t) handle, fen, moveTimeMs, move, NULL);
    return (*env)->NewStringUTF(env, move);
}

JNIEXPORT jstring JNICALL Java_com_pellavel_chess_ui_StockfishEngine_nativeAnalyze(
        JNIEnv *env, jobject self, jlong handle, jstring fen, jint moveTimeMs) {
    char move[16], result[64];
    Score score = {0, 0};
    search(env, (Engine *) (intptr_t) handle, fen, moveTimeMs, move, &score);
    snprintf(result, sizeof result, "%s|%d|%d", move, score.cp, score.mate);
    return (*env)->NewStringUTF(env, result);
}

JNIEXPORT void JNICALL Java_com_pellavel_chess_ui_StockfishEngine_nativeDestroy(
        JNIEnv *env, jobject self, jlong handle) {
    destroy((Engine *) (intptr_t) handle);
}
