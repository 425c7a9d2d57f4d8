/*
 * Collects unrelated static helpers next to an abstract base whose subclasses supply typeface
 * creation, audio configuration, player state and playback hooks. The static helpers cover
 * coroutine resumption and dispatch, a profile installer, a size-checked binary delta patcher with
 * SHA-256 verification, image orientation and track metadata, mapping of JVM class names to Kotlin
 * names, font matching and a few argument and attribute parsers. Among the helpers, installProfile
 * calls writeProfileTimestamp once a profile has been written. applyDeltaPatch shares one deadline
 * across its hashing and patching steps through computeSha256 and checkDeadline. The concrete
 * instance methods rely on StreamUtils and on the holders returned by the abstract getters.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.BaseBundle;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import com.mivanex.word_adventure.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public abstract class FontLoader {
    /**
     * Shared instances created once when the class loads; each sentinel carries its own label and
     * the same second argument.
     */
    public static final DefaultLock defaultHolder = new DefaultLock();
    public static final StateSentinel undefinedState = new StateSentinel("UNDEFINED", 3);
    public static final StateSentinel reusableClaimed = new StateSentinel("REUSABLE_CLAIMED", 3);
    public static final StateSentinel conditionFalse = new StateSentinel("CONDITION_FALSE", 3);
    public static final BytePool emptyPool = new BytePool(6);
    public static final StateSentinel noneState = new StateSentinel("NONE", 3);
    public static final StateSentinel pendingState = new StateSentinel("PENDING", 3);

    /**
     * Ignores its argument and sets no state, as do the other two constructors.
     */
    public FontLoader(int i) {
    }

    /**
     * Fills in width, height and rotationDegrees from the first track whose MIME type starts with
     * "image/", then returns. If no such track exists, imageMetadata is left untouched. rawWidth
     * and rawHeight must already be set by the caller, because they are the only source of the
     * dimensions. Rotation defaults to 0 when the track has no rotation key.
     */
    public static void readImageTrackMetadata(final ImageMetadata imageMetadata, final MediaExtractor mediaExtractor) {
        try {
            final int trackCount = mediaExtractor.getTrackCount();
            int rotation = 0;
            int i = 0;
            while (i < trackCount) {
                final MediaFormat trackFormat = mediaExtractor.getTrackFormat(i);
                final String mime = trackFormat.getString("mime");
                if (mime != null && mime.startsWith("image/")) {
                    if (trackFormat.containsKey("rotation-degrees")) {
                        rotation = trackFormat.getInteger("rotation-degrees");
                    }
                    // Worked example: with a raw size of 4000 by 3000 and rotation 90, width
                    // becomes 3000 and height 4000. With rotation 180, the size stays 4000 by
                    // 3000.
                    int height = imageMetadata.rawHeight;
                    int rawWidth = imageMetadata.rawWidth;
                    int width;
                    // Width and height trade places only for quarter turns
                    if (rotation != 90 && rotation != 270) {
                        width = rawWidth;
                    }
                    else {
                        width = height;
                        height = rawWidth;
                    }
                    imageMetadata.width = width;
                    imageMetadata.height = height;
                    imageMetadata.rotationDegrees = rotation;
                    return;
                }
                else {
                    ++i;
                }
            }
        }
        catch (final Exception root) {
            Log.e("MediaMetadataReader", "Failed to decode HEIF image using MediaExtractor", root);
        }
    }

    /**
     * Resumes a continuation with the outcome held in coroutineState's state field. A stored
     * exception is wrapped in FailureResult, and anything else is unwrapped through
     * getSuccessfulResult. When undispatched is true, the continuation must be a
     * DispatchedContinuation, or the cast fails. Its delegate is then resumed directly on the
     * current thread, with the coroutine's thread-context elements installed for the duration of
     * the call.
     */
    public static final void resumeCoroutine(final CoroutineState coroutineState, final Continuation continuation, final boolean undispatched) {
        final Object value = CoroutineState.stateField.get(coroutineState);
        final Throwable exception = coroutineState.getExceptionalResult(value);
        Object result;
        if (exception != null) {
            result = new FailureResult(exception);
        }
        else {
            result = coroutineState.getSuccessfulResult(value);
        }
        if (undispatched) {
            final DispatchedContinuation dispatchedContinuation = (DispatchedContinuation)continuation;
            final CoroutineContextHolder delegate = dispatchedContinuation.continuation;
            final Object countOrElement = dispatchedContinuation.countOrElement;
            final CoroutineContext context = delegate.getContext();
            // updateThreadContext returns the previous values, which must be handed back to
            // restoreThreadContext afterwards. The noThreadElements marker means there was nothing
            // to install, so no undispatched completion is tracked.
            final Object oldValue = StreamUtils.updateThreadContext(context, countOrElement);
            ThreadContextElement completion;
            if (oldValue != StreamUtils.noThreadElements) {
                completion = CoroutineHelpers.updateUndispatchedCompletion(delegate, context, oldValue);
            }
            else {
                completion = null;
            }
            try {
                delegate.resumeWith(result);
            }
            finally {
                // The restore runs in finally so the thread context is put back even when
                // resumeWith throws. It is skipped only when a tracked completion reports from
                // clearThreadContext that it should not clear yet.
                if (completion == null || completion.clearThreadContext()) {
                    StreamUtils.restoreThreadContext(context, oldValue);
                }
            }
            return;
        }
        // The dispatched path: the continuation's own resumeWith decides how and where it runs.
        continuation.resumeWith(result);
    }

    /**
     * Resumes a continuation, going through the dispatcher when the continuation is a
     * DispatchedContinuation. A failed result is converted to ResultFailure for the stored state,
     * while the delegate still receives the original result object. When no dispatch is needed,
     * the continuation either runs inline on the thread's event loop or is queued on it.
     */
    public static final void dispatchResumeWith(final Continuation continuation, final Object result) {
        if (continuation instanceof DispatchedContinuation) {
            final DispatchedContinuation dispatchedContinuation = (DispatchedContinuation)continuation;
            final CoroutineDispatcher dispatcher = dispatchedContinuation.dispatcher;
            final CoroutineContextHolder delegate = dispatchedContinuation.continuation;
            final Throwable exception = ResultHelper.exceptionOrNull(result);
            Object state;
            if (exception == null) {
                state = result;
            }
            else {
                state = new ResultFailure(exception, false);
            }
            final CoroutineContext context = delegate.getContext();
            // Dispatch path: the state and resume mode are stored on the continuation before
            // dispatch so the dispatcher's worker can read them when it runs the continuation
            // later.
            if (dispatcher.isDispatchNeeded()) {
                dispatchedContinuation.state = state;
                dispatchedContinuation.resumeMode = 1;
                dispatcher.dispatch(context, dispatchedContinuation);
                return;
            }
            final EventLoop eventLoop = ThreadLocalEventLoop.getEventLoop();
            // An unconfined loop that is already running queues the continuation instead of nesting
            if (eventLoop.useCount >= 4294967296L) {
                dispatchedContinuation.state = state;
                dispatchedContinuation.resumeMode = 1;
                ArrayQueue queue;
                if ((queue = eventLoop.unconfinedQueue) == null) {
                    queue = new ArrayQueue();
                    eventLoop.unconfinedQueue = queue;
                }
                queue.addLast(dispatchedContinuation);
            }
            else {
                // Inline path: the use count is raised before running and lowered on every exit,
                // so nested calls on this thread see the loop as busy and take the queueing branch
                // above.
                eventLoop.incrementUseCount(true);
                try {
                    // A job that is no longer active turns the resume into a cancellation. The
                    // stored state is cancelled first, and the continuation then receives the
                    // job's CancellationException as a failure instead of the value.
                    final Job job = (Job)context.get(CoroutineKeys.jobKey);
                    if (job != null && !job.isActive()) {
                        final CancellationException cancellation = job.getCancellationException();
                        dispatchedContinuation.cancelCompletedResult(state, cancellation);
                        dispatchedContinuation.resumeWith(new FailureResult(cancellation));
                    }
                    else {
                        final Object countOrElement = dispatchedContinuation.countOrElement;
                        final CoroutineContext currentContext = delegate.getContext();
                        final Object oldValue = StreamUtils.updateThreadContext(currentContext, countOrElement);
                        ThreadContextElement completion;
                        if (oldValue != StreamUtils.noThreadElements) {
                            completion = CoroutineHelpers.updateUndispatchedCompletion(delegate, currentContext, oldValue);
                        }
                        else {
                            completion = null;
                        }
                        try {
                            delegate.resumeWith(result);
                        }
                        finally {
                            if (completion == null || completion.clearThreadContext()) {
                                StreamUtils.restoreThreadContext(currentContext, oldValue);
                            }
                        }
                    }
                    // Drains every continuation that nested calls queued while this one ran, so
                    // queued work completes before the use count drops.
                    while (eventLoop.processUnconfinedEvent()) {}
                }
                catch (final Throwable t) {
                    try {
                        dispatchedContinuation.handleFatalException(t, null);
                    }
                    catch (final Throwable fatal) {
                        // If the handler itself throws, the count is lowered here before
                        // rethrowing. Without this, the loop would stay marked as running and all
                        // later calls on this thread would only queue.
                        eventLoop.decrementUseCount(true);
                        throw fatal;
                    }
                }
                eventLoop.decrementUseCount(true);
            }
            return;
        }
        continuation.resumeWith(result);
    }

    /**
     * Thin alias that resumes through dispatchResumeWith with the same value.
     */
    public static void resumeWithValue(final Continuation continuation, final Object value) {
        dispatchResumeWith(continuation, value);
    }

    /**
     * Maps a JVM class name or primitive name to its simple Kotlin name, for example
     * "java.lang.Object" to "Any" and "int" to "Int". Any name not in the table yields null.
     */
    public static String toKotlinSimpleName(final String s) {
        // The switch narrows the lookup by String.hashCode, and each case still confirms the exact
        // string with equals. A different string that happens to share a hash therefore returns
        // null, not a wrong name. Adding an entry needs both the hash case and the equals check,
        // and the same entry belongs in toKotlinQualifiedName.
        switch (s.hashCode()) {
            case -2061550653:
                return s.equals("kotlin.jvm.internal.DoubleCompanionObject") ? "Companion" : null;
            case -2056817302:
                return s.equals("java.lang.Integer") ? "Int" : null;
            case -2034166429:
                return s.equals("java.lang.Cloneable") ? "Cloneable" : null;
            case -1979556166:
                return s.equals("java.lang.annotation.Annotation") ? "Annotation" : null;
            case -1571515090:
                return s.equals("java.lang.Comparable") ? "Comparable" : null;
            case -1383349348:
                return s.equals("java.util.Map") ? "Map" : null;
            case -1383343454:
                return s.equals("java.util.Set") ? "Set" : null;
            case -1325958191:
                return s.equals("double") ? "Double" : null;
            // Each primitive companion holder maps to the bare simple name "Companion".
            case -1182275604:
                return s.equals("kotlin.jvm.internal.ByteCompanionObject") ? "Companion" : null;
            case -1062240117:
                return s.equals("java.lang.CharSequence") ? "CharSequence" : null;
            case -688322466:
                return s.equals("java.util.Collection") ? "Collection" : null;
            case -527879800:
                return s.equals("java.lang.Float") ? "Float" : null;
            case -515992664:
                return s.equals("java.lang.Short") ? "Short" : null;
            case -246476834:
                return s.equals("kotlin.jvm.internal.CharCompanionObject") ? "Companion" : null;
            case -207262728:
                return s.equals("kotlin.jvm.internal.LongCompanionObject") ? "Companion" : null;
            case -165139126:
                return s.equals("java.util.Map$Entry") ? "Entry" : null;
            case 104431:
                return s.equals("int") ? "Int" : null;
            case 3039496:
                return s.equals("byte") ? "Byte" : null;
            case 3052374:
                return s.equals("char") ? "Char" : null;
            case 3327612:
                return s.equals("long") ? "Long" : null;
            case 64711720:
                return s.equals("boolean") ? "Boolean" : null;
            case 65821278:
                return s.equals("java.util.List") ? "List" : null;
            case 77230534:
                return s.equals("kotlin.jvm.internal.ShortCompanionObject") ? "Companion" : null;
            case 97526364:
                return s.equals("float") ? "Float" : null;
            case 109413500:
                return s.equals("short") ? "Short" : null;
            case 155276373:
                return s.equals("java.lang.Character") ? "Char" : null;
            case 226173651:
                return s.equals("kotlin.jvm.internal.EnumCompanionObject") ? "Companion" : null;
            case 344809556:
                return s.equals("java.lang.Boolean") ? "Boolean" : null;
            case 398507100:
                return s.equals("java.lang.Byte") ? "Byte" : null;
            case 398585941:
                return s.equals("java.lang.Enum") ? "Enum" : null;
            case 398795216:
                return s.equals("java.lang.Long") ? "Long" : null;
            case 482629606:
                return s.equals("kotlin.jvm.internal.FloatCompanionObject") ? "Companion" : null;
            case 499831342:
                return s.equals("java.util.Iterator") ? "Iterator" : null;
            case 577341676:
                return s.equals("java.util.ListIterator") ? "ListIterator" : null;
            case 599019395:
                return s.equals("kotlin.jvm.internal.StringCompanionObject") ? "Companion" : null;
            case 761287205:
                return s.equals("java.lang.Double") ? "Double" : null;
            case 1052881309:
                return s.equals("java.lang.Number") ? "Number" : null;
            case 1063877011:
                return s.equals("java.lang.Object") ? "Any" : null;
            case 1195259493:
                return s.equals("java.lang.String") ? "String" : null;
            case 1275614662:
                return s.equals("java.lang.Iterable") ? "Iterable" : null;
            case 1383693018:
                return s.equals("kotlin.jvm.internal.BooleanCompanionObject") ? "Companion" : null;
            case 1630335596:
                return s.equals("java.lang.Throwable") ? "Throwable" : null;
            case 1877171123:
                return s.equals("kotlin.jvm.internal.IntCompanionObject") ? "Companion" : null;
            case -1811142716:
                return s.equals("kotlin.jvm.functions.Function10") ? "Function10" : null;
            case -1811142715:
                return s.equals("kotlin.jvm.functions.Function11") ? "Function11" : null;
            case -1811142714:
                return s.equals("kotlin.jvm.functions.Function12") ? "Function12" : null;
            case -1811142713:
                return s.equals("kotlin.jvm.functions.Function13") ? "Function13" : null;
            case -1811142712:
                return s.equals("kotlin.jvm.functions.Function14") ? "Function14" : null;
            case -1811142711:
                return s.equals("kotlin.jvm.functions.Function15") ? "Function15" : null;
            case -1811142710:
                return s.equals("kotlin.jvm.functions.Function16") ? "Function16" : null;
            case -1811142709:
                return s.equals("kotlin.jvm.functions.Function17") ? "Function17" : null;
            case -1811142708:
                return s.equals("kotlin.jvm.functions.Function18") ? "Function18" : null;
            case -1811142707:
                return s.equals("kotlin.jvm.functions.Function19") ? "Function19" : null;
            case -1811142685:
                return s.equals("kotlin.jvm.functions.Function20") ? "Function20" : null;
            case -1811142684:
                return s.equals("kotlin.jvm.functions.Function21") ? "Function21" : null;
            case -1811142683:
                return s.equals("kotlin.jvm.functions.Function22") ? "Function22" : null;
            case 80123371:
                return s.equals("kotlin.jvm.functions.Function0") ? "Function0" : null;
            case 80123372:
                return s.equals("kotlin.jvm.functions.Function1") ? "Function1" : null;
            case 80123373:
                return s.equals("kotlin.jvm.functions.Function2") ? "Function2" : null;
            case 80123374:
                return s.equals("kotlin.jvm.functions.Function3") ? "Function3" : null;
            case 80123375:
                return s.equals("kotlin.jvm.functions.Function4") ? "Function4" : null;
            case 80123376:
                return s.equals("kotlin.jvm.functions.Function5") ? "Function5" : null;
            case 80123377:
                return s.equals("kotlin.jvm.functions.Function6") ? "Function6" : null;
            case 80123378:
                return s.equals("kotlin.jvm.functions.Function7") ? "Function7" : null;
            case 80123379:
                return s.equals("kotlin.jvm.functions.Function8") ? "Function8" : null;
            case 80123380:
                return s.equals("kotlin.jvm.functions.Function9") ? "Function9" : null;
            default:
                return null;
        }
    }

    /**
     * Creates the coroutine from suspendFunction with completion and continuation, intercepts it
     * and starts it by resuming with the unit value. If creation or the start throws, completion
     * is first resumed with the failure so it learns of the error, and the throwable is then
     * rethrown to the caller as well.
     */
    public static void startCoroutineChecked(final SuspendFunction suspendFunction, final BaseContinuation continuation, final BaseContinuation completion) {
        try {
            dispatchResumeWith(CoroutineHelpers.intercepted(((CoroutineContextHolder)suspendFunction).create(completion, continuation)), UnitValue.INSTANCE);
        }
        catch (final Throwable t) {
            completion.resumeWith(new FailureResult(t));
            throw t;
        }
    }

    /**
     * Reports whether array begins with every byte of prefix. A null prefix or a prefix longer
     * than array gives false. An empty prefix gives true, because the loop never runs. Example:
     * array {1,2,3} with prefix {1,2} gives true, and with {2} gives false. A null array throws
     * NullPointerException, because array.length is read before any check.
     */
    public static boolean hasBytePrefix(final byte[] array, final byte[] prefix) {
        if (prefix != null && array.length >= prefix.length) {
            for (int i = 0; i < prefix.length; ++i) {
                if (array[i] != prefix[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Converts camel case and spaced text to upper snake case using Locale.ROOT, so the result
     * does not depend on the device language. Example: "fooBar baz" becomes "foo_Bar baz" after
     * the first pass, "foo_Bar_baz" after the second, and "FOO_BAR_BAZ" in the end.
     */
    public static final String toUpperSnakeCase(String text) {
        // An underscore goes in front of each uppercase letter that has a character before it, so
        // a leading capital gets none.
        text = Pattern.compile("(.)(\\p{Upper})").matcher(text).replaceAll("$1_$2");
        text = Pattern.compile("(.) (.)").matcher(text).replaceAll("$1_$2");
        return text.toUpperCase(Locale.ROOT);
    }

    /**
     * Installs a bundled profile for this app into the current profile file. The steps run in
     * order: skip if already done, prepare the session, read the profile asset, optionally merge
     * metadata, transcode, write, then record a timestamp. Each failure reports a numeric code,
     * sometimes with the exception, through the callback. ProfileStatusReporter.writeStatus is
     * called on every return path, with true only when forceWrite was set and the write succeeded.
     */
    public static void installProfile(final Context context, final Executor executor, final ProfileResultCallback profileResultCallback, final boolean forceWrite) {
        final Context applicationContext = context.getApplicationContext();
        final String packageName = applicationContext.getPackageName();
        final ApplicationInfo applicationInfo = applicationContext.getApplicationInfo();
        final AssetManager assets = applicationContext.getAssets();
        final String name = new File(applicationInfo.sourceDir).getName();
        final PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        }
        catch (final PackageManager.NameNotFoundException cause) {
            // The package's own info is needed for lastUpdateTime, so nothing further can run
            // without it.
            profileResultCallback.onResultReceived(7, cause);
            ProfileStatusReporter.writeStatus(context, false);
            return;
        }
        final File filesDir = context.getFilesDir();
        // Unless forceWrite is set, a stored timestamp equal to the package's lastUpdateTime means
        // this installation was already handled. A missing or unreadable timestamp file counts as
        // not written.
        if (!forceWrite) {
            final File file = new File(filesDir, "profileinstaller_profileWrittenFor_lastUpdateTime.dat");
            boolean alreadyWritten = false;
            if (file.exists()) {
                try (final DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file))) {
                    alreadyWritten = dataInputStream.readLong() == packageInfo.lastUpdateTime;
                }
                catch (final IOException ex) {
                    alreadyWritten = false;
                }
                if (alreadyWritten) {
                    profileResultCallback.onResultReceived(2, null);
                }
            }
            if (alreadyWritten) {
                Log.d("ProfileInstaller", "Skipping profile installation for " + context.getPackageName());
                ProfileStatusReporter.writeStatus(context, false);
                return;
            }
        }
        Log.d("ProfileInstaller", "Installing profile for " + context.getPackageName());
        final byte[] profileMagic = StreamUtils.profileMagic;
        final File profileFile = new File(new File("/data/misc/profiles/cur/0", packageName), "primary.prof");
        // The session holds the assets, executor, callback, APK file name and target profile file.
        // Its fields are filled in step by step below and cleared once consumed.
        ProfileInstallerSession session = new ProfileInstallerSession(assets, executor, profileResultCallback, name, profileFile);
        final byte[] desiredVersion = session.desiredVersion;
        // A null desiredVersion means the session has no profile version for this SDK level, and
        // the code reported is 3 along with the SDK number.
        if (desiredVersion == null) {
            session.result(3, Build.VERSION.SDK_INT);
            ProfileStatusReporter.writeStatus(context, false);
            return;
        }
        // The target file must exist and be writable. It is created here when absent, and failure
        // in either case reports code 4.
        if (profileFile.exists()) {
            if (!profileFile.canWrite()) {
                session.result(4, null);
                ProfileStatusReporter.writeStatus(context, false);
                return;
            }
        }
        else {
            try {
                profileFile.createNewFile();
            }
            catch (final IOException ex) {
                session.result(4, null);
                ProfileStatusReporter.writeStatus(context, false);
                return;
            }
        }
        session.deviceSupportsAot = true;

        FileInputStream profileStream;
        try {
            // A missing asset reports 6, and other I/O errors report 7. Both leave profileStream
            // null, so reading is skipped but later steps still run.
            profileStream = session.openStreamFromAssets(assets, "dexopt/baseline.prof");
        }
        catch (final FileNotFoundException ex) {
            profileResultCallback.onResultReceived(6, ex);
            profileStream = null;
        }
        catch (final IOException ex) {
            profileResultCallback.onResultReceived(7, ex);
            profileStream = null;
        }
        if (profileStream != null) {
            DexProfileEntry[] entries;
            try {
                // The first four bytes must match the profile magic, and the next four are the
                // version passed to readProfile. A magic mismatch is reported as code 8 through
                // the IllegalStateException handler.
                if (!Arrays.equals(profileMagic, CoroutineHelpers.readBytes(profileStream, 4))) {
                    throw new IllegalStateException("Invalid magic");
                }
                entries = StreamUtils.readProfile(profileStream, CoroutineHelpers.readBytes(profileStream, 4), session.apkName);
            }
            catch (final IOException ex) {
                profileResultCallback.onResultReceived(7, ex);
                entries = null;
            }
            catch (final IllegalStateException ex) {
                profileResultCallback.onResultReceived(8, ex);
                entries = null;
            }
            finally {
                try {
                    profileStream.close();
                }
                catch (final IOException ex) {
                    profileResultCallback.onResultReceived(7, ex);
                }
            }
            // On any parse failure, profile becomes null, which skips every later step and leads
            // to written being false.
            session.profile = entries;
        }

        final DexProfileEntry[] profile = session.profile;
        if (profile != null) {
            final int sdk = Build.VERSION.SDK_INT;
            // Only these releases read the metadata file
            if (sdk == 24 || sdk == 25 || sdk == 31 || sdk == 32 || sdk == 33 || sdk == 34) {
                ProfileInstallerSession merged;
                // Reads the metadata asset with its own magic check and merges it into the parsed
                // profile for the target version. A missing asset reports 9 and leaves the profile
                // unmerged. Invalid metadata reports 8 and clears the profile, which stops the
                // install.
                try (final FileInputStream metadataStream = session.openStreamFromAssets(assets, "dexopt/baseline.profm")) {
                    if (metadataStream != null) {
                        if (!Arrays.equals(StreamUtils.metadataMagic, CoroutineHelpers.readBytes(metadataStream, 4))) {
                            throw new IllegalStateException("Invalid magic");
                        }
                        session.profile = StreamUtils.readMetadata(metadataStream, CoroutineHelpers.readBytes(metadataStream, 4), desiredVersion, profile);
                        merged = session;
                    }
                    else {
                        merged = null;
                    }
                }
                catch (final FileNotFoundException ex) {
                    profileResultCallback.onResultReceived(9, ex);
                    merged = null;
                }
                catch (final IOException ex) {
                    profileResultCallback.onResultReceived(7, ex);
                    merged = null;
                }
                catch (final IllegalStateException ex) {
                    session.profile = null;
                    profileResultCallback.onResultReceived(8, ex);
                    merged = null;
                }
                if (merged != null) {
                    session = merged;
                }
            }
        }

        final ProfileResultCallback diagnostics = session.diagnostics;
        final DexProfileEntry[] transcodeEntries = session.profile;
        final byte[] version = session.desiredVersion;
        // Transcoding needs both the parsed entries and the target version. The output is the
        // profile magic, then the version bytes, then the body written by transcodeAndWriteBody.
        if (transcodeEntries != null && version != null) {
            if (!session.deviceSupportsAot) {
                Logger.throwIllegalState("This device doesn't support aot. Did you call deviceSupportsAotProfile()?");
                return;
            }
            transcode: {
                try (final ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                    outputStream.write(profileMagic);
                    outputStream.write(version);
                    // A false return reports code 5 and leaves transcodedProfile null. The
                    // labelled break then skips the assignment below.
                    if (!StreamUtils.transcodeAndWriteBody(outputStream, version, transcodeEntries)) {
                        diagnostics.onResultReceived(5, null);
                        session.profile = null;
                        break transcode;
                    }
                    session.transcodedProfile = outputStream.toByteArray();
                }
                catch (final IOException ex) {
                    diagnostics.onResultReceived(7, ex);
                }
                catch (final IllegalStateException ex) {
                    diagnostics.onResultReceived(8, ex);
                }
                // The parsed entries are dropped once transcoding has been tried, whether it
                // succeeded or not; only transcodedProfile carries on.
                session.profile = null;
            }
        }

        // Nothing is written unless transcoding produced bytes.
        final byte[] transcoded = session.transcodedProfile;
        boolean written;
        if (transcoded == null) {
            written = false;
        }
        else {
            if (!session.deviceSupportsAot) {
                Logger.throwIllegalState("This device doesn't support aot. Did you call deviceSupportsAotProfile()?");
                return;
            }
            try {
                // Copies the transcoded bytes to the profile file in 512-byte blocks. The success
                // code 1 is reported before the streams close, and a failure while closing is
                // still reported as 7.
                try (final InputStream inputStream = new ByteArrayInputStream(transcoded);
                     final OutputStream outputStream = new FileOutputStream(session.currentProfile)) {
                    final byte[] buffer = new byte[512];
                    int read;
                    while ((read = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, read);
                    }
                    session.result(1, null);
                }
                written = true;
            }
            catch (final FileNotFoundException ex) {
                session.result(6, ex);
                written = false;
            }
            catch (final IOException ex) {
                session.result(7, ex);
                written = false;
            }
            finally {
                session.transcodedProfile = null;
                session.profile = null;
            }
        }
        // The timestamp is stored only after a successful write, so a failed run is retried next
        // time even without forceWrite.
        if (written) {
            writeProfileTimestamp(packageInfo, filesDir);
        }
        ProfileStatusReporter.writeStatus(context, written && forceWrite);
    }

    /**
     * Builds an AudioConfig from six method-call arguments. Each one is required and checked in a
     * fixed order, and the first missing one is passed by name to Logger.throwIllegalState. A
     * value of the wrong type fails at its cast before any check.
     */
    public static final AudioConfig parseAudioConfiguration(final MethodCall call) {
        final Boolean speakerphoneOn = (Boolean)call.argument("isSpeakerphoneOn");
        if (speakerphoneOn == null) {
            Logger.throwIllegalState("isSpeakerphoneOn is required");
            return null;
        }
        final Boolean stayAwake = (Boolean)call.argument("stayAwake");
        if (stayAwake == null) {
            Logger.throwIllegalState("stayAwake is required");
            return null;
        }
        final Integer contentType = (Integer)call.argument("contentType");
        if (contentType == null) {
            Logger.throwIllegalState("contentType is required");
            return null;
        }
        final Integer usageType = (Integer)call.argument("usageType");
        if (usageType == null) {
            Logger.throwIllegalState("usageType is required");
            return null;
        }
        final Integer audioFocus = (Integer)call.argument("audioFocus");
        if (audioFocus == null) {
            Logger.throwIllegalState("audioFocus is required");
            return null;
        }
        final Integer audioMode = (Integer)call.argument("audioMode");
        if (audioMode != null) {
            return new AudioConfig(speakerphoneOn, stayAwake, contentType, usageType, audioFocus, audioMode);
        }
        Logger.throwIllegalState("audioMode is required");
        return null;
    }

    /**
     * Rebuilds targetFile from baseFile and a gzip-compressed delta, and checks all three files
     * against their expected SHA-256 strings. Every step shares a single deadline 90 seconds after
     * the start, in nanoseconds. On any Exception after the precondition and input hash checks,
     * the partly written target is deleted and the exception is rethrown.
     */
    public static void applyDeltaPatch(final File baseFile, final File patchFile, final File targetFile, final String baseHash, final String patchHash, final String targetHash, final long targetSize) throws IOException, NoSuchAlgorithmException {
        Objects.requireNonNull(targetFile);
        // Preconditions: the target size and both input lengths must lie in 1 to 200,000,000
        // bytes, and the target's canonical path must differ from both inputs. If writing the
        // target overwrote an input, that input would be destroyed before or while it is read.
        if (1L <= targetSize && targetSize < 200000001L && 1L <= baseFile.length() && baseFile.length() < 200000001L && 1L <= patchFile.length() && patchFile.length() < 200000001L && !EqualityUtils.areEqual(targetFile.getCanonicalPath(), baseFile.getCanonicalPath()) && !EqualityUtils.areEqual(targetFile.getCanonicalPath(), patchFile.getCanonicalPath())) {
            final long deadline = System.nanoTime() + 90000000000L;
            // Input hashes are checked before the target is opened, so a mismatched base or patch
            // never creates or truncates the target file.
            if (!computeSha256(deadline, baseFile).equals(baseHash)) {
                Logger.throwIllegalArgument("Base hash");
                return;
            }
            if (!computeSha256(deadline, patchFile).equals(patchHash)) {
                Logger.throwIllegalArgument("Patch hash");
                return;
            }
            try {
                // Patch layout after decompression: an 8-byte ASCII header, a long with the base
                // length, a long with the target size, then instructions of three longs each
                // followed by their data bytes. All longs are big-endian, as DataInputStream reads
                // them.
                try (final DataInputStream dataInputStream = new DataInputStream(new GZIPInputStream(new FileInputStream(patchFile), 65536))) {
                    final byte[] header = new byte[8];
                    dataInputStream.readFully(header);
                    if (!new String(header, Charsets.defaultCharset).equals("EBDELTA1")) {
                        throw new IllegalArgumentException("Delta format");
                    }
                    if (dataInputStream.readLong() != baseFile.length()) {
                        throw new IllegalArgumentException("Base size");
                    }
                    if (dataInputStream.readLong() != targetSize) {
                        throw new IllegalArgumentException("Target size");
                    }
                    try (final RandomAccessFile randomAccessFile = new RandomAccessFile(baseFile, "r");
                         final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(targetFile), 65536)) {
                        final byte[] buffer = new byte[65536];
                        final byte[] baseBuffer = new byte[65536];
                        long written = 0L;
                        long sourcePosition = 0L;
                        int instructions = 0;
                        // Each pass consumes one instruction. The bounds check below keeps written
                        // from ever passing targetSize, so the loop ends exactly when the target
                        // is complete.
                        while (written < targetSize) {
                            checkDeadline(deadline);
                            instructions++;
                            // The limit of 1,000,000 instructions caps the work a patch can
                            // demand, together with the deadline checks.
                            if (instructions > 1000000) {
                                throw new IllegalArgumentException("Instruction limit");
                            }
                            // Each instruction: bytes added to the base, bytes copied verbatim, seek in the base
                            long diffLength = dataInputStream.readLong();
                            long extraLength = dataInputStream.readLong();
                            final long seek = dataInputStream.readLong();
                            if (diffLength < 0L || extraLength < 0L) {
                                throw new IllegalArgumentException("Delta bounds");
                            }
                            final long instructionLength = diffLength + extraLength;
                            // An instruction must either produce bytes or move the source
                            // position. An all-zero instruction would loop without progress until
                            // the instruction limit.
                            if (instructionLength <= 0L && seek == 0L) {
                                throw new IllegalArgumentException("Delta bounds");
                            }
                            final long remaining = targetSize - written;
                            // The diff and extra lengths must fit in the bytes still owed to the
                            // target; the diff length is checked first so the subtraction in the
                            // extra check cannot go negative. The seek must lie between
                            // -200,000,000 and 200,000,000.
                            if (diffLength > remaining || extraLength > remaining - diffLength || -200000000L > seek || seek >= 200000001L) {
                                throw new IllegalArgumentException("Delta bounds");
                            }
                            while (diffLength > 0L) {
                                checkDeadline(deadline);
                                final int chunk = (int)Math.min(diffLength, 65536L);
                                dataInputStream.readFully(buffer, 0, chunk);
                                // Only the part of the window [sourcePosition, sourcePosition +
                                // chunk) that overlaps the base file is read. Patch bytes outside
                                // the base are written unchanged. Example: sourcePosition -10,
                                // chunk 30, base length 100: start 0, end 20, offset 10, count 20,
                                // so buffer bytes 10 to 29 get base bytes 0 to 19 added and bytes
                                // 0 to 9 stay raw.
                                final long start = Math.max(0L, sourcePosition);
                                final long length = baseFile.length();
                                final long chunkLength = chunk;
                                final long end = sourcePosition + chunkLength;
                                final long min = Math.min(length, end);
                                if (start < min) {
                                    final int offset = (int)(start - sourcePosition);
                                    final int count = (int)(min - start);
                                    randomAccessFile.seek(start);
                                    randomAccessFile.readFully(baseBuffer, offset, count);
                                    // Byte addition wraps modulo 256, for example 200 plus 100
                                    // gives 44. baseBuffer is filled at the same offset as buffer
                                    // so both arrays share the index.
                                    for (int i = offset; i < offset + count; ++i) {
                                        buffer[i] += baseBuffer[i];
                                    }
                                }
                                bufferedOutputStream.write(buffer, 0, chunk);
                                diffLength -= chunkLength;
                                // sourcePosition advances through the base with each diff chunk,
                                // even over parts that lie outside the file.
                                sourcePosition = end;
                            }
                            // Extra bytes are copied from the patch unchanged and do not move
                            // sourcePosition.
                            while (extraLength > 0L) {
                                checkDeadline(deadline);
                                final int chunk = (int)Math.min(extraLength, 65536L);
                                dataInputStream.readFully(buffer, 0, chunk);
                                bufferedOutputStream.write(buffer, 0, chunk);
                                extraLength -= chunk;
                            }
                            written = instructionLength + written;
                            // The seek is applied after the data, and the resulting position must
                            // stay between -200,000,000 and 400,000,000.
                            sourcePosition += seek;
                            if (-200000000L > sourcePosition || sourcePosition >= 400000001L) {
                                throw new IllegalArgumentException("Source bounds");
                            }
                        }
                        // The patch must end exactly after its last instruction; any byte left
                        // over rejects it.
                        if (dataInputStream.read() != -1) {
                            throw new IllegalArgumentException("Trailing delta data");
                        }
                    }
                }
                // The try-with-resources blocks have closed and flushed the output before the
                // final length and hash of the target are checked.
                if (targetFile.length() != targetSize || !computeSha256(deadline, targetFile).equals(targetHash)) {
                    throw new IllegalArgumentException("Target hash");
                }
            }
            catch (final Exception ex) {
                targetFile.delete();
                throw ex;
            }
            return;
        }
        // Reached when any precondition fails, before any file is read.
        Logger.throwIllegalArgument("Failed requirement.");
    }

    /**
     * Passes silently while System.nanoTime() is before the deadline, and otherwise reports "Delta
     * deadline" through Logger.throwIllegalState.
     */
    public static final void checkDeadline(final long deadline) {
        if (System.nanoTime() < deadline) {
            return;
        }
        Logger.throwIllegalState("Delta deadline");
    }

    /**
     * Hashes the file in 64 KiB blocks, checking the deadline before each read, so a slow or huge
     * file stops at the shared deadline. The digest is joined with no separator using
     * HexFormatter, and callers compare that text directly with expected hashes, so the expected
     * hashes must use the same character format.
     */
    public static final String computeSha256(final long deadline, final File file) throws IOException, NoSuchAlgorithmException {
        final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        try (final BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file), 65536)) {
            final byte[] buffer = new byte[65536];
            while (true) {
                checkDeadline(deadline);
                final int read = bufferedInputStream.read(buffer);
                if (read < 0) {
                    break;
                }
                messageDigest.update(buffer, 0, read);
            }
        }
        final byte[] digest = messageDigest.digest();
        return ByteArrayFormatter.joinToString(digest, "", new HexFormatter(0), 30);
    }

    /**
     * Mirrors a bitmap for EXIF orientations 2, 4, 5 and 7. Orientations 1, 3, 6 and 8 return the
     * input unchanged, any other value is logged and returned unchanged, and a null bitmap is
     * returned as null. When a new bitmap is produced, the input is recycled, so callers must stop
     * using the bitmap they passed in.
     */
    public static Bitmap applyExifOrientation(final Bitmap bitmap, final int orientation) {
        if (bitmap == null) {
            return bitmap;
        }
        switch (orientation) {
            case 1:
            case 3:
            case 6:
            case 8: {
                return bitmap;
            }
            case 2:
            case 4:
            case 5:
            case 7: {
                break;
            }
            default: {
                Log.e("ImageUtils", "Unknown EXIF orientation: " + orientation);
                return bitmap;
            }
        }
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // Every scale is taken about the bitmap centre, so the mirrored image stays in the same
        // bounds. Orientations 2 and 7 flip horizontally, and 4 and 5 flip vertically.
        final Matrix matrix = new Matrix();
        if (orientation != 2) {
            if (orientation != 7) {
                if (orientation != 4) {
                    if (orientation != 5) {
                        return bitmap;
                    }
                    matrix.setScale(1.0f, -1.0f, width / 2.0f, height / 2.0f);
                }
                else {
                    matrix.setScale(1.0f, -1.0f, width / 2.0f, height / 2.0f);
                }
            }
            else {
                matrix.setScale(-1.0f, 1.0f, width / 2.0f, height / 2.0f);
            }
        }
        else {
            matrix.setScale(-1.0f, 1.0f, width / 2.0f, height / 2.0f);
        }
        final Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        // createBitmap can return the same instance, and recycling it would free the very bitmap
        // being returned, so the input is recycled only when it differs.
        if (oriented != bitmap) {
            bitmap.recycle();
        }
        return oriented;
    }

    /**
     * Same table as toKotlinSimpleName but returns fully qualified Kotlin names, for example
     * "java.util.Map$Entry" to "kotlin.collections.Map.Entry". Both methods use the same
     * hash-then-equals lookup and must be kept in step.
     */
    public static String toKotlinQualifiedName(final String s) {
        switch (s.hashCode()) {
            case -2061550653:
                return s.equals("kotlin.jvm.internal.DoubleCompanionObject") ? "kotlin.Double.Companion" : null;
            case -2056817302:
                return s.equals("java.lang.Integer") ? "kotlin.Int" : null;
            case -2034166429:
                return s.equals("java.lang.Cloneable") ? "kotlin.Cloneable" : null;
            case -1979556166:
                return s.equals("java.lang.annotation.Annotation") ? "kotlin.Annotation" : null;
            case -1571515090:
                return s.equals("java.lang.Comparable") ? "kotlin.Comparable" : null;
            case -1383349348:
                return s.equals("java.util.Map") ? "kotlin.collections.Map" : null;
            case -1383343454:
                return s.equals("java.util.Set") ? "kotlin.collections.Set" : null;
            case -1325958191:
                return s.equals("double") ? "kotlin.Double" : null;
            case -1182275604:
                return s.equals("kotlin.jvm.internal.ByteCompanionObject") ? "kotlin.Byte.Companion" : null;
            case -1062240117:
                return s.equals("java.lang.CharSequence") ? "kotlin.CharSequence" : null;
            case -688322466:
                return s.equals("java.util.Collection") ? "kotlin.collections.Collection" : null;
            case -527879800:
                return s.equals("java.lang.Float") ? "kotlin.Float" : null;
            case -515992664:
                return s.equals("java.lang.Short") ? "kotlin.Short" : null;
            case -246476834:
                return s.equals("kotlin.jvm.internal.CharCompanionObject") ? "kotlin.Char.Companion" : null;
            case -207262728:
                return s.equals("kotlin.jvm.internal.LongCompanionObject") ? "kotlin.Long.Companion" : null;
            case -165139126:
                return s.equals("java.util.Map$Entry") ? "kotlin.collections.Map.Entry" : null;
            case 104431:
                return s.equals("int") ? "kotlin.Int" : null;
            case 3039496:
                return s.equals("byte") ? "kotlin.Byte" : null;
            case 3052374:
                return s.equals("char") ? "kotlin.Char" : null;
            case 3327612:
                return s.equals("long") ? "kotlin.Long" : null;
            case 64711720:
                return s.equals("boolean") ? "kotlin.Boolean" : null;
            case 65821278:
                return s.equals("java.util.List") ? "kotlin.collections.List" : null;
            case 77230534:
                return s.equals("kotlin.jvm.internal.ShortCompanionObject") ? "kotlin.Short.Companion" : null;
            case 97526364:
                return s.equals("float") ? "kotlin.Float" : null;
            case 109413500:
                return s.equals("short") ? "kotlin.Short" : null;
            case 155276373:
                return s.equals("java.lang.Character") ? "kotlin.Char" : null;
            case 226173651:
                return s.equals("kotlin.jvm.internal.EnumCompanionObject") ? "kotlin.Enum.Companion" : null;
            case 344809556:
                return s.equals("java.lang.Boolean") ? "kotlin.Boolean" : null;
            case 398507100:
                return s.equals("java.lang.Byte") ? "kotlin.Byte" : null;
            case 398585941:
                return s.equals("java.lang.Enum") ? "kotlin.Enum" : null;
            case 398795216:
                return s.equals("java.lang.Long") ? "kotlin.Long" : null;
            case 482629606:
                return s.equals("kotlin.jvm.internal.FloatCompanionObject") ? "kotlin.Float.Companion" : null;
            case 499831342:
                return s.equals("java.util.Iterator") ? "kotlin.collections.Iterator" : null;
            case 577341676:
                return s.equals("java.util.ListIterator") ? "kotlin.collections.ListIterator" : null;
            case 599019395:
                return s.equals("kotlin.jvm.internal.StringCompanionObject") ? "kotlin.String.Companion" : null;
            case 761287205:
                return s.equals("java.lang.Double") ? "kotlin.Double" : null;
            case 1052881309:
                return s.equals("java.lang.Number") ? "kotlin.Number" : null;
            case 1063877011:
                return s.equals("java.lang.Object") ? "kotlin.Any" : null;
            case 1195259493:
                return s.equals("java.lang.String") ? "kotlin.String" : null;
            case 1275614662:
                return s.equals("java.lang.Iterable") ? "kotlin.collections.Iterable" : null;
            case 1383693018:
                return s.equals("kotlin.jvm.internal.BooleanCompanionObject") ? "kotlin.Boolean.Companion" : null;
            case 1630335596:
                return s.equals("java.lang.Throwable") ? "kotlin.Throwable" : null;
            case 1877171123:
                return s.equals("kotlin.jvm.internal.IntCompanionObject") ? "kotlin.Int.Companion" : null;
            case -1811142716:
                return s.equals("kotlin.jvm.functions.Function10") ? "kotlin.Function10" : null;
            case -1811142715:
                return s.equals("kotlin.jvm.functions.Function11") ? "kotlin.Function11" : null;
            case -1811142714:
                return s.equals("kotlin.jvm.functions.Function12") ? "kotlin.Function12" : null;
            case -1811142713:
                return s.equals("kotlin.jvm.functions.Function13") ? "kotlin.Function13" : null;
            case -1811142712:
                return s.equals("kotlin.jvm.functions.Function14") ? "kotlin.Function14" : null;
            case -1811142711:
                return s.equals("kotlin.jvm.functions.Function15") ? "kotlin.Function15" : null;
            case -1811142710:
                return s.equals("kotlin.jvm.functions.Function16") ? "kotlin.Function16" : null;
            case -1811142709:
                return s.equals("kotlin.jvm.functions.Function17") ? "kotlin.Function17" : null;
            case -1811142708:
                return s.equals("kotlin.jvm.functions.Function18") ? "kotlin.Function18" : null;
            case -1811142707:
                return s.equals("kotlin.jvm.functions.Function19") ? "kotlin.Function19" : null;
            case -1811142685:
                return s.equals("kotlin.jvm.functions.Function20") ? "kotlin.Function20" : null;
            case -1811142684:
                return s.equals("kotlin.jvm.functions.Function21") ? "kotlin.Function21" : null;
            case -1811142683:
                return s.equals("kotlin.jvm.functions.Function22") ? "kotlin.Function22" : null;
            case 80123371:
                return s.equals("kotlin.jvm.functions.Function0") ? "kotlin.Function0" : null;
            case 80123372:
                return s.equals("kotlin.jvm.functions.Function1") ? "kotlin.Function1" : null;
            case 80123373:
                return s.equals("kotlin.jvm.functions.Function2") ? "kotlin.Function2" : null;
            case 80123374:
                return s.equals("kotlin.jvm.functions.Function3") ? "kotlin.Function3" : null;
            case 80123375:
                return s.equals("kotlin.jvm.functions.Function4") ? "kotlin.Function4" : null;
            case 80123376:
                return s.equals("kotlin.jvm.functions.Function5") ? "kotlin.Function5" : null;
            case 80123377:
                return s.equals("kotlin.jvm.functions.Function6") ? "kotlin.Function6" : null;
            case 80123378:
                return s.equals("kotlin.jvm.functions.Function7") ? "kotlin.Function7" : null;
            case 80123379:
                return s.equals("kotlin.jvm.functions.Function8") ? "kotlin.Function8" : null;
            case 80123380:
                return s.equals("kotlin.jvm.functions.Function9") ? "kotlin.Function9" : null;
            default:
                return null;
        }
    }

    /**
     * Returns a widened copy of an int array, or a long array as the very same instance, so
     * changes to the result write through to the argument. Any other value, including null, yields
     * null.
     */
    public static long[] toLongArray(final Serializable serializable) {
        if (serializable instanceof int[]) {
            final int[] ints = (int[])serializable;
            final long[] longs = new long[ints.length];
            for (int i = 0; i < ints.length; ++i) {
                longs[i] = ints[i];
            }
            return longs;
        }
        if (serializable instanceof long[]) {
            return (long[])serializable;
        }
        return null;
    }

    /**
     * Accepts orientation 0 or 1 and wraps fontLoader in an OrientationFontLoader; both values
     * give the same result. Other values are passed to Logger.throwIllegalArgument.
     */
    public static FontLoader createForOrientation(final FontLoader fontLoader, final int orientation) {
        if (orientation != 0) {
            if (orientation != 1) {
                Logger.throwIllegalArgument("invalid orientation");
                return null;
            }
        }
        return new OrientationFontLoader(fontLoader);
    }

    /**
     * Picks the font closest to the requested style: bit 0 asks for weight 700 instead of 400, and
     * bit 1 asks for italic. An empty array returns null.
     */
    public static FontFile selectBestFont(final FontFile[] fonts, final int style) {
        int targetWeight;
        if ((style & 0x1) == 0x0) {
            targetWeight = 400;
        }
        else {
            targetWeight = 700;
        }
        final boolean italic = (style & 0x2) != 0x0;
        FontFile best = null;
        int bestScore = Integer.MAX_VALUE;
        for (final FontFile fontFile : fonts) {
            // The score is twice the weight distance plus one when the italic flag differs, so
            // weight matters far more than italic. Example: for bold italic, a 700 upright font
            // scores 1 and a 600 italic font scores 200.
            final int score = Math.abs(fontFile.weight - targetWeight) * 2 + (fontFile.italic == italic ? 0 : 1);
            // The strict comparison keeps the earliest font when two fonts score the same.
            if (best == null || bestScore > score) {
                best = fontFile;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Reads orientation, span count, reverse layout and stack-from-end from the XML attributes and
     * the default style. When none are set, the defaults are 1, 1, false and false.
     */
    public static StyleAttributes parseStyleAttributes(final Context context, final AttributeSet set, final int defStyleAttr, final int defStyleRes) {
        final StyleAttributes styleAttributes = new StyleAttributes();
        final TypedArray typedArray = context.obtainStyledAttributes(set, StyleableIds.attributes, defStyleAttr, defStyleRes);
        styleAttributes.orientation = typedArray.getInt(R.styleable.StyleAttributes_android_orientation, 1);
        styleAttributes.spanCount = typedArray.getInt(R.styleable.StyleAttributes_spanCount, 1);
        styleAttributes.reverseLayout = typedArray.getBoolean(R.styleable.StyleAttributes_reverseLayout, false);
        styleAttributes.stackFromEnd = typedArray.getBoolean(R.styleable.StyleAttributes_stackFromEnd, false);
        // The typed array is recycled only after all four reads, because values cannot be read
        // once it is recycled.
        typedArray.recycle();
        return styleAttributes;
    }

    /**
     * Passes the exception to the context's exception handler if one is present, and otherwise to
     * ExceptionUtils.handleUncaughtException. If the handler itself throws a different throwable,
     * that failure is wrapped in a RuntimeException with the original added as suppressed, and the
     * wrapper goes to the uncaught path instead.
     */
    public static final void handleCoroutineException(final CoroutineContext context, Throwable exception) {
        try {
            final CoroutineExceptionHandler coroutineExceptionHandler = (CoroutineExceptionHandler)context.get(CoroutineKeys.exceptionHandlerKey);
            if (coroutineExceptionHandler != null) {
                coroutineExceptionHandler.handleException(exception);
                return;
            }
        }
        catch (final Throwable handlerFailure) {
            // A handler that rethrows the very same exception is not wrapped, which avoids a cause
            // chain pointing back to itself.
            if (exception != handlerFailure) {
                final RuntimeException ex = new RuntimeException("Exception while trying to handle coroutine exception", handlerFailure);
                ExceptionUtils.addSuppressed(ex, exception);
                exception = ex;
            }
            ExceptionUtils.handleUncaughtException(context, exception);
            return;
        }
        ExceptionUtils.handleUncaughtException(context, exception);
    }

    /**
     * Registers channelFactory as a completion handler on the job. Bit 0 of mask forces
     * onCancelling to false, and bit 1 sets invokeImmediately. Example: mask 3 gives false and
     * true, and mask 0 keeps the caller's onCancelling with invokeImmediately false.
     */
    public static ReceiveChannel createChannel(final Job job, final boolean onCancelling, final ChannelFactory channelFactory, final int mask) {
        boolean onCancellingValue = onCancelling;
        if ((mask & 0x1) != 0x0) {
            onCancellingValue = false;
        }
        final boolean invokeImmediately = (mask & 0x2) != 0x0;
        return job.invokeOnCompletion(onCancellingValue, invokeImmediately, channelFactory);
    }

    /**
     * Reads a boolean flag from the application's manifest metadata, looked up through the
     * application context's package name.
     */
    public static boolean isContentSizingEnabled(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        BaseBundle metaData;
        try {
            metaData = applicationContext.getPackageManager().getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
        }
        catch (final PackageManager.NameNotFoundException ex) {
            Log.e("ContentSizingFlag", "Could not get metadata", ex);
            metaData = null;
        }
        // A missing package, missing metadata or missing key all mean false.
        return metaData != null ? metaData.getBoolean("io.flutter.embedding.android.EnableContentSizing", false) : false;
    }

    /**
     * Stores the package's lastUpdateTime, the value installProfile compares against on later
     * runs. Write failures are ignored, which only means the next run does not skip and installs
     * again.
     */
    public static void writeProfileTimestamp(final PackageInfo packageInfo, final File filesDir) {
        final File file = new File(filesDir, "profileinstaller_profileWrittenFor_lastUpdateTime.dat");
        try (final DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(file))) {
            dataOutputStream.writeLong(packageInfo.lastUpdateTime);
        }
        catch (final IOException ex) {}
    }

    /**
     * Default does nothing; subclasses may override it.
     */
    public void onEnabledChanged(final boolean enabled) {
    }

    /**
     * Copies the resource to a temporary file and builds a Typeface from that file. It returns
     * null when no temp file is available, when the copy reports failure or when a
     * RuntimeException is thrown.
     */
    public Typeface createFromResourceFile(final Context context, final Resources resources, final int id, final String path, final int style) {
        final File tempFile = StreamUtils.getTempFile(context);
        if (tempFile == null) {
            return null;
        }
        try {
            if (StreamUtils.copyResourceToFile(tempFile, resources, id)) {
                return Typeface.createFromFile(tempFile.getPath());
            }
            return null;
        }
        catch (final RuntimeException ex) {
            return null;
        }
        finally {
            // The temp file is deleted on every path, including success, so each call leaves no
            // file behind.
            tempFile.delete();
        }
    }

    /**
     * Maps result codes onto the holders: -2 sets the result to true, -1 sets it to false, and 1
     * resumes the state holder. Any other code, including 0, is ignored.
     */
    public void applyResultCode(final int code) {
        if (code == -2) {
            getResultHolder().setValue(Boolean.TRUE);
            return;
        }
        if (code == -1) {
            getResultHolder().setValue(Boolean.FALSE);
            return;
        }
        if (code == 1) {
            getStateHolder().resume();
        }
    }

    public FontLoader(final FontLoader fontLoader) {
    }

    public FontLoader() {
    }

    /**
     * Hooks that subclasses must implement: lifecycle callbacks, audio settings, typeface
     * creation, byte decoding and font lookup, and the holders used by applyResultCode.
     */
    public abstract void onStart();

    public abstract void setSpeakerphoneOn(final boolean enabled);

    public abstract void applyAudioConfig(final AudioConfig config);

    public abstract void onReset();
    public abstract Typeface createFromProvider(final Context context, final FontRequest request, final Resources resources, final int style);
    public abstract Typeface createFromFontFiles(final Context context, final FontFile[] fonts, final int style);
    public abstract String decodeBytes(final byte[] bytes, final int offset, final int length) throws FontException;
    public abstract int queryFontId(final String name, final byte[] bytes, final int offset, final int length);
    public abstract AudioConfig getAudioConfig();
    public abstract PlayerController getStateHolder();
    public abstract BooleanStateFlow getResultHolder();
    public abstract DataSource getDataSource();
    public abstract void onPause();
    public abstract boolean isPlaying();
}
