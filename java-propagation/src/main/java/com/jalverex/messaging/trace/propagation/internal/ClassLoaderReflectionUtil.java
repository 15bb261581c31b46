/*
 * Bridges OpenTelemetry span context, trace state and baggage to messaging tracing types that are
 * found only at runtime by reflection, so the code runs whether or not those types are present. A
 * static initializer loads four classes through the captured class loader and looks up ten
 * accessor methods on them. It sets a single flag only when all ten were found, and none of the
 * cached setters or getters is invoked while that flag is false. Injection fetches a setter or
 * baggage holder from the message and calls the cached setters with OpenTelemetry values. Reading
 * goes the other way: it prefers the transport context over the creation context and rebuilds a
 * W3C traceparent string from raw id bytes.
 */
package com.jalverex.messaging.trace.propagation.internal;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.baggage.propagation.BaggageUtil;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanId;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceId;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.api.trace.propagation.internal.W3CTraceContextEncoding;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static-only holder: the private constructor prevents instances, and all state lives in fields
 * resolved once when the class is initialized.
 */
public class ClassLoaderReflectionUtil {

  private static final Logger logger = Logger.getLogger(ClassLoaderReflectionUtil.class.getName());

  // The tracing support types are resolved reflectively through the thread context class loader:
  // com.jalverex.messaging.trace.propagation.MessageTracingSupport
  // com.jalverex.messaging.trace.propagation.TraceContextSetter
  // com.jalverex.messaging.trace.propagation.TraceContext
  // com.jalverex.messaging.trace.propagation.Baggage
  private static final ClassLoader threadContextClassLoader = Thread.currentThread().getContextClassLoader();
  /**
   * Captured once, from whichever thread first initializes this class, so later changes to a
   * thread's context loader do not change which classes are found; a null context loader falls
   * back to the system loader.
   */
  private static final ClassLoader classloader = threadContextClassLoader != null ?
      threadContextClassLoader : ClassLoader.getSystemClassLoader();
  /**
   * Each class field stays null when its class cannot be loaded or linked, and the method lookups
   * in the static block depend on these being assigned first.
   */
  private static final Class MESSAGE_TRACING_SUPPORT_CLASS;
  private static final Class MESSAGE_TRACE_CONTEXT_SETTER_CLASS;
  private static final Class TRACING_CONTEXT_CLASS;
  private static final Class BAGGAGE_CLASS;
  /**
   * Assigned once inside the static block; null means the method was not declared directly on the
   * looked-up class, since getDeclaredMethod ignores inherited methods.
   */
  private static Method SET_TRACING_ID_BYTES_16_METHOD;
  private static Method SET_SPAN_ID_BYTES_8_METHOD;
  private static Method SET_SAMPLED_METHOD;
  private static Method SET_TRACE_STATE_METHOD;
  private static Method SET_BAGGAGE_METHOD;
  private static Method GET_TRACING_ID_BYTES_METHOD;
  private static Method GET_SPAN_ID_BYTES_METHOD;
  private static Method IS_SAMPLED_METHOD;
  private static Method GET_TRACE_STATE_METHOD;
  private static Method GET_BAGGAGE_METHOD;
  /**
   * True only when all ten method fields are non-null; every method that invokes a cached setter
   * or getter checks it first.
   */
  private static final boolean IS_TRACING_CONTEXT_API_VALID;

  private static final String VERSION = "00";
  private static final int VERSION_SIZE = 2;
  private static final char TRACEPARENT_DELIMITER = '-';
  private static final int TRACEPARENT_DELIMITER_SIZE = 1;
  private static final int TRACE_ID_HEX_SIZE = TraceId.getLength();
  private static final int SPAN_ID_HEX_SIZE = SpanId.getLength();
  private static final int TRACE_OPTION_HEX_SIZE = TraceFlags.getLength();

  /**
   * With OpenTelemetry's hex lengths of 32 for a trace id, 16 for a span id and 2 for flags, the
   * offsets come to 3, 36 and 53 and the header size to 55, matching the
   * version-traceid-spanid-flags layout.
   */
  private static final int TRACE_ID_OFFSET = VERSION_SIZE + TRACEPARENT_DELIMITER_SIZE;
  private static final int SPAN_ID_OFFSET =
      TRACE_ID_OFFSET + TRACE_ID_HEX_SIZE + TRACEPARENT_DELIMITER_SIZE;
  private static final int TRACE_OPTION_OFFSET =
      SPAN_ID_OFFSET + SPAN_ID_HEX_SIZE + TRACEPARENT_DELIMITER_SIZE;
  private static final int TRACEPARENT_HEADER_SIZE = TRACE_OPTION_OFFSET + TRACE_OPTION_HEX_SIZE;

  /**
   * Uppercase digits; only the two flag strings below are built from this table, and both contain
   * digits only.
   */
  final public static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

  /**
   * Must stay below HEX_ARRAY: static fields initialize in textual order and byteToHex reads
   * HEX_ARRAY, so moving these lines above it would index a null array. They evaluate to "01" and
   * "00", the only two flag values ever written.
   */
  private static final String SAMPLED_HEX = byteToHex((byte) 1);
  private static final String DEFAULT_HEX = byteToHex((byte) 0);


  static {
    Class messageTracingSupportClass;
    try {
      // Passing true runs the class's static initialization now; LinkageError is caught too, so a
      // class that is found but fails to link or initialize is treated as absent.
      messageTracingSupportClass = Class.forName(
          "com.jalverex.messaging.trace.propagation.MessageTracingSupport", true, classloader);
    } catch (ClassNotFoundException | LinkageError e) {
      logger.log(Level.FINE, "", e);
      messageTracingSupportClass = null;
    }

    MESSAGE_TRACING_SUPPORT_CLASS = messageTracingSupportClass;

    Class tracingContextSetterClass;
    try {
      tracingContextSetterClass = Class
          .forName("com.jalverex.messaging.trace.propagation.TraceContextSetter", true, classloader);
    } catch (ClassNotFoundException | LinkageError e) {
      logger.log(Level.FINE, "", e);
      tracingContextSetterClass = null;
    }

    MESSAGE_TRACE_CONTEXT_SETTER_CLASS = tracingContextSetterClass;

    Class tracingContextClass;
    try {
      tracingContextClass = Class
          .forName("com.jalverex.messaging.trace.propagation.TraceContext", true, classloader);
    } catch (ClassNotFoundException | LinkageError e) {
      logger.log(Level.FINE, "", e);
      tracingContextClass = null;
    }

    TRACING_CONTEXT_CLASS = tracingContextClass;

    Class baggageClass;
    try {
      baggageClass = Class
          .forName("com.jalverex.messaging.trace.propagation.Baggage", true, classloader);
    } catch (ClassNotFoundException | LinkageError e) {
      logger.log(Level.FINE, "", e);
      baggageClass = null;
    }

    BAGGAGE_CLASS = baggageClass;

    // Setters are looked up on TraceContextSetter and getters on TraceContext, all inside this
    // branch; when the setter class is missing, all eight method fields are set to null.
    if (MESSAGE_TRACE_CONTEXT_SETTER_CLASS != null) {
      Method setTraceId16Method;
      try {
        setTraceId16Method =
            MESSAGE_TRACE_CONTEXT_SETTER_CLASS.getDeclaredMethod("setTraceIdBytes16", byte[].class);
      } catch (NoSuchMethodException e) {
        logger.log(Level.FINE, "", e);
        setTraceId16Method = null;
      }
      SET_TRACING_ID_BYTES_16_METHOD = setTraceId16Method;

      Method setSpanIdBytes8Method;
      try {
        setSpanIdBytes8Method =
            MESSAGE_TRACE_CONTEXT_SETTER_CLASS.getDeclaredMethod("setSpanIdBytes8", byte[].class);
      } catch (NoSuchMethodException e) {
        logger.log(Level.FINE, "", e);
        setSpanIdBytes8Method = null;
      }
      SET_SPAN_ID_BYTES_8_METHOD = setSpanIdBytes8Method;

      Method setSampledMethod;
      try {
        setSampledMethod =
            MESSAGE_TRACE_CONTEXT_SETTER_CLASS.getDeclaredMethod("setSampled", boolean.class);
      } catch (NoSuchMethodException e) {
        logger.log(Level.FINE, "", e);
        setSampledMethod = null;
      }
      SET_SAMPLED_METHOD = setSampledMethod;

      Method setTraceStateMethod;
      try {
        setTraceStateMethod =
            MESSAGE_TRACE_CONTEXT_SETTER_CLASS.getDeclaredMethod("setTraceState", String.class);
      } catch (NoSuchMethodException e) {
        logger.log(Level.FINE, "", e);
        setTraceStateMethod = null;
      }
      SET_TRACE_STATE_METHOD = setTraceStateMethod;

      Method getTraceIdBytesMethod;
      try {
        getTraceIdBytesMethod = TRACING_CONTEXT_CLASS.getDeclaredMethod("getTraceIdBytes16");
      } catch (NoSuchMethodException e) {
        logger.log(Level.FINE, "", e);
        getTraceIdBytesMethod = null;
      }
      GET_TRACING_ID_BYTES_METHOD = getTraceIdBytesMethod;

      Method getSpanIdBytesMethod;
      try {
        getSpanIdBytesMethod = TRACING_CONTEXT_CLASS.getDeclaredMethod("getSpanIdBytes8");
      } catch (NoSuchMethodException e) {
        logger.log(Level.FINE, "", e);
        getSpanIdBytesMethod = null;
      }
      GET_SPAN_ID_BYTES_METHOD = getSpanIdBytesMethod;

      Method isSampledMethod;
      try {
        isSampledMethod = TRACING_CONTEXT_CLASS.getDeclaredMethod("isSampled");
      } catch (NoSuchMethodException e) {
        logger.log(Level.FINE, "", e);
        isSampledMethod = null;
      }
      IS_SAMPLED_METHOD = isSampledMethod;

      Method getTraceStateMethod;
      try {
        getTraceStateMethod = TRACING_CONTEXT_CLASS.getDeclaredMethod("getTraceState");
      } catch (NoSuchMethodException e) {
        logger.log(Level.FINE, "", e);
        getTraceStateMethod = null;
      }
      GET_TRACE_STATE_METHOD = getTraceStateMethod;

    } else {
      SET_TRACING_ID_BYTES_16_METHOD = null;
      SET_SPAN_ID_BYTES_8_METHOD = null;
      SET_SAMPLED_METHOD = null;
      SET_TRACE_STATE_METHOD = null;

      GET_TRACING_ID_BYTES_METHOD = null;
      GET_SPAN_ID_BYTES_METHOD = null;
      IS_SAMPLED_METHOD = null;
      GET_TRACE_STATE_METHOD = null;
    }

    // Baggage accessors are looked up separately, but the validity check requires them as well, so
    // a missing Baggage class also disables trace-context propagation.
    if (BAGGAGE_CLASS != null) {
      Method setBaggageMethod;
      try {
        setBaggageMethod = BAGGAGE_CLASS.getDeclaredMethod("setBaggage", String.class);
      } catch (NoSuchMethodException e) {
        logger.log(Level.FINE, "", e);
        setBaggageMethod = null;
      }
      SET_BAGGAGE_METHOD = setBaggageMethod;

      Method getBaggageMethod;
      try {
        getBaggageMethod = BAGGAGE_CLASS.getDeclaredMethod("getBaggage");
      } catch (NoSuchMethodException e) {
        logger.log(Level.FINE, "", e);
        getBaggageMethod = null;
      }
      GET_BAGGAGE_METHOD = getBaggageMethod;
    } else {
      SET_BAGGAGE_METHOD = null;

      GET_BAGGAGE_METHOD = null;
    }

    // Runs after every method field has been assigned, so the flag reflects the final lookup
    // results.
    IS_TRACING_CONTEXT_API_VALID = isTracingContextApiValid();
  }

  /**
   * Splits the unsigned byte into high and low nibbles and maps each through HEX_ARRAY. For
   * example, 0xAB masks to 171: 171 >>> 4 is 10, giving 'A', and 171 & 0x0F is 11, giving 'B', so
   * the result is "AB". The 0xFF mask stops negative bytes from sign-extending into an
   * out-of-range index.
   */
  public static String byteToHex(byte b) {
    char[] hexChars = new char[2];
    int v = b & 0xFF;
    hexChars[0] = HEX_ARRAY[v >>> 4];
    hexChars[1] = HEX_ARRAY[v & 0x0F];
    return new String(hexChars);
  }

  private ClassLoaderReflectionUtil() {
  }

  /**
   * Returns the same object when its runtime class implements or extends the resolved
   * tracing-support type. Returns null for a null argument, a type that was not found, or an
   * object of another type, so a non-null result is suitable as the message argument of the inject
   * and get methods.
   */
  public static Object getSolMessageWithTracingSupport(final Object m) {
    if (m == null) {
      return null;
    }
    if (MESSAGE_TRACING_SUPPORT_CLASS != null && MESSAGE_TRACING_SUPPORT_CLASS.isAssignableFrom(m.getClass())) {
      return m;
    }

    return null;
  }

  /**
   * Looks up the public no-argument contextSetter method on each call rather than caching it. Any
   * reflective failure, including an exception thrown by the target, becomes a logged warning and
   * a null result.
   */
  static Object getTraceContextSetterHolder(final Object intoMessageWithTracingSupport) {
    try {
      Method messageMethod = MESSAGE_TRACING_SUPPORT_CLASS.getMethod("contextSetter");
      return messageMethod.invoke(intoMessageWithTracingSupport);
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      logger.log(Level.WARNING, "Failed to retrieve TraceContextSetter pointer", e);
      return null;
    }
  }

  /**
   * Same lookup-and-invoke pattern for transportContext; the result feeds contextAsString and the
   * trace state getter, which both treat null as no context.
   */
  static Object getTransportContextHolder(final Object fromMessageWithTracingSupport) {
    try {
      Method messageMethod = MESSAGE_TRACING_SUPPORT_CLASS.getMethod("transportContext");
      return messageMethod.invoke(fromMessageWithTracingSupport);
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      logger.log(Level.WARNING, "Failed to retrieve transport TracingContext pointer", e);
      return null;
    }
  }

  /**
   * Same pattern for creationContext, the fallback source used when the transport context yields
   * nothing.
   */
  static Object getMessageCreationContextHolder(final Object fromMessageWithTracingSupport) {
    try {
      Method messageMethod = MESSAGE_TRACING_SUPPORT_CLASS.getMethod("creationContext");
      return messageMethod.invoke(fromMessageWithTracingSupport);
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      logger.log(Level.WARNING, "Failed to retrieve creation TracingContext pointer", e);
      return null;
    }
  }

  /**
   * Serves both directions: injectBaggage writes through the returned holder and
   * getBaggageAsString reads from it.
   */
  static Object getBaggageHolder(final Object intoMessageWithTracingSupport) {
    try {
      Method messageMethod = MESSAGE_TRACING_SUPPORT_CLASS.getMethod("baggage");
      return messageMethod.invoke(intoMessageWithTracingSupport);
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      logger.log(Level.WARNING, "Failed to retrieve creation Baggage pointer", e);
      return null;
    }
  }

  /**
   * Writes the 16-byte trace id, the 8-byte span id and the sampled flag through the cached
   * setters, in that order; trace state is written separately. Nothing happens when either
   * argument is null or the API flag is false, and exceptions thrown by the setters propagate to
   * the caller.
   */
  public static void injectSpanContext(final Object intoMessageWithTracingSupport,
                                       final SpanContext toInject) throws Exception {
    if (intoMessageWithTracingSupport != null && toInject != null && IS_TRACING_CONTEXT_API_VALID) {
      Object traceContextSetter = getTraceContextSetterHolder(intoMessageWithTracingSupport);
      if (traceContextSetter == null) {
        logger.log(Level.WARNING, "Context injection failed, trace context setter null");
        return;
      }

      byte[] traceId = toInject.getTraceIdBytes();
      byte[] spanId = toInject.getSpanIdBytes();
      boolean sampled = toInject.isSampled();

      SET_TRACING_ID_BYTES_16_METHOD.invoke(traceContextSetter, traceId);
      SET_SPAN_ID_BYTES_8_METHOD.invoke(traceContextSetter, spanId);
      SET_SAMPLED_METHOD.invoke(traceContextSetter, sampled);
    }
  }

  /**
   * Encodes the trace state to its W3C string form and passes it to the private String overload.
   * That overload applies the API flag and skips an empty string, so an empty TraceState writes
   * nothing.
   */
  public static void injectTraceState(final Object intoMessageWithTracingSupport,
                                      final TraceState toInject) throws Exception {
    if (intoMessageWithTracingSupport != null && toInject != null) {
      String encodedTraceState = W3CTraceContextEncoding.encodeTraceState(toInject);
      injectTraceState(intoMessageWithTracingSupport, encodedTraceState);
    }
  }

  /**
   * Serializes the baggage to its header string and passes it to the private String overload,
   * which skips an empty result and checks the API flag.
   */
  public static void injectBaggage(final Object intoMessageWithTracingSupport,
                                   final Baggage toInject) throws Exception {
    if (intoMessageWithTracingSupport != null && toInject != null) {
      String encodedBaggage = BaggageUtil.baggageToString(toInject);
      injectBaggage(intoMessageWithTracingSupport, encodedBaggage);
    }
  }

  private static void injectTraceState(final Object intoMessageWithTracingSupport,
                                       final String traceStateAsString) throws Exception {
    if (!IS_TRACING_CONTEXT_API_VALID) {
      return;
    }

    if (intoMessageWithTracingSupport != null && traceStateAsString != null
        && !traceStateAsString.isEmpty()) {
      Object traceContextSetter = getTraceContextSetterHolder(intoMessageWithTracingSupport);
      if (traceContextSetter == null) {
        logger.log(Level.WARNING, "TraceState injection failed, trace context setter null");
        return;
      }

      SET_TRACE_STATE_METHOD.invoke(traceContextSetter, traceStateAsString);
    }
  }

  /**
   * A missing baggage holder returns silently, whereas the trace-state path logs a warning for a
   * missing setter.
   */
  private static void injectBaggage(final Object intoMessageWithTracingSupport,
                                    final String baggageAsString) throws Exception {
    if (!IS_TRACING_CONTEXT_API_VALID) {
      return;
    }

    if (intoMessageWithTracingSupport != null && baggageAsString != null
        && !baggageAsString.isEmpty()) {
      Object baggageHolder = getBaggageHolder(intoMessageWithTracingSupport);
      if (baggageHolder == null) {
        return;
      }
      SET_BAGGAGE_METHOD.invoke(baggageHolder, baggageAsString);
    }
  }

  /**
   * Tries the transport context first and then the creation context. A null or empty string from
   * the first, including one caused by a reflective failure that contextAsString logs, moves on to
   * the second; null is returned when neither yields a traceparent.
   */
  public static String getTraceParentAsString(final Object fromMessageWithTracingSupport) {
    if (IS_TRACING_CONTEXT_API_VALID && fromMessageWithTracingSupport != null) {
      Object transportContext = getTransportContextHolder(fromMessageWithTracingSupport);
      String transportContextAsStr = contextAsString(transportContext);
      if (transportContextAsStr != null && !transportContextAsStr.isEmpty()) {
        return transportContextAsStr;
      }

      Object creationContext = getMessageCreationContextHolder(fromMessageWithTracingSupport);
      String creationContextAsStr = contextAsString(creationContext);
      if (creationContextAsStr != null && !creationContextAsStr.isEmpty()) {
        return creationContextAsStr;
      }

      logger.log(Level.FINEST, "Transport and creation context not present");
    }

    return null;
  }

  public static String getTraceStateAsString(final Object fromMessageWithTracingSupport) {
    if (!IS_TRACING_CONTEXT_API_VALID) {
      return null;
    }

    // Both holders are fetched up front, even when the transport context will supply the state.
    Object transportContext = getTransportContextHolder(fromMessageWithTracingSupport);
    Object creationContext = getMessageCreationContextHolder(fromMessageWithTracingSupport);

    if (transportContext == null && creationContext == null) {
      logger.log(Level.FINEST, "Transport and creation context not present");
      return null;
    }

    String traceState = null;

    // A reflective failure here only logs, leaving traceState null so that the creation context is
    // still tried.
    if (transportContext != null) {
      try {
        String s = (String) GET_TRACE_STATE_METHOD.invoke(transportContext);
        if (s != null && !s.isEmpty()) {
          traceState = s;
        } else {
          logger.log(Level.FINEST, "No trace state in transport context");
        }
      } catch (IllegalAccessException | InvocationTargetException e) {
        logger
            .log(Level.WARNING, "Failed retrieve trace state as string from transport context", e);
      }
    }

    // As for the trace parent, the transport trace state is preferred; the creation one is read
    // only when the transport context carries none.
    if (creationContext != null && traceState == null) {
      try {
        String s = (String) GET_TRACE_STATE_METHOD.invoke(creationContext);
        if (s != null && !s.isEmpty()) {
          traceState = s;
        } else {
          logger.log(Level.FINEST, "No trace state in creation context");
        }
      } catch (IllegalAccessException | InvocationTargetException e) {
        logger
            .log(Level.WARNING, "Failed retrieve trace state as string from creation context", e);
      }
    }

    return traceState;
  }

  public static String getBaggageAsString(final Object fromMessageWithTracingSupport) {
    if (!IS_TRACING_CONTEXT_API_VALID) {
      return null;
    }

    Object baggageHolder = getBaggageHolder(fromMessageWithTracingSupport);
    if (baggageHolder == null) {
      return null;
    }

    try {
      // The getter's value is returned as is, so an empty or null string passes through unchanged.
      return (String) GET_BAGGAGE_METHOD.invoke(baggageHolder);
    } catch (IllegalAccessException | InvocationTargetException e) {
      logger.log(Level.WARNING, "Failed retrieve baggage as string from MessageWithTracingSupport",
          e);
    }
    return null;
  }

  /**
   * Rebuilds a traceparent string from a context object's raw id bytes and sampled flag. Returns
   * null for a null context, null id bytes, or a reflective failure, which is logged.
   */
  private static String contextAsString(final Object context) {
    try {
      if (context == null) {
        return null;
      }

      // All three getters run before the null check; null trace or span id bytes end the method
      // with a null result.
      Object tracingIdBytes = GET_TRACING_ID_BYTES_METHOD.invoke(context);
      Object spanIdBytes = GET_SPAN_ID_BYTES_METHOD.invoke(context);
      Object sampledBool = IS_SAMPLED_METHOD.invoke(context);

      if (tracingIdBytes != null && spanIdBytes != null) {
        // W3C traceparent layout: version-traceId-spanId-flags
        char[] rawArray = new char[TRACEPARENT_HEADER_SIZE];
        // Worked example: when sampled, the result is "00-", then the 32 lowercase hex chars of
        // the trace id, "-", the 16 hex chars of the span id, and "-01", 55 chars in all; when not
        // sampled it ends in "-00".
        rawArray[0] = VERSION.charAt(0);
        rawArray[1] = VERSION.charAt(1);
        rawArray[VERSION_SIZE] = TRACEPARENT_DELIMITER;
        String traceId = traceIdToString((byte[]) tracingIdBytes);
        toCharArray(traceId, 0, rawArray, TRACE_ID_OFFSET, traceId.length());
        // Each delimiter index is the following field's offset minus one, so indexes 35 and 52
        // receive '-'.
        rawArray[SPAN_ID_OFFSET - TRACEPARENT_DELIMITER_SIZE] = TRACEPARENT_DELIMITER;
        String spanId = spanIdToString((byte[]) spanIdBytes);
        toCharArray(spanId, 0, rawArray, SPAN_ID_OFFSET, spanId.length());
        rawArray[TRACE_OPTION_OFFSET - TRACEPARENT_DELIMITER_SIZE] = TRACEPARENT_DELIMITER;
        boolean sampled = (Boolean) sampledBool;
        // Only the sampled bit is carried into the flags field; any other flag bits are not
        // represented.
        String traceFlagsHex = sampled ? SAMPLED_HEX : DEFAULT_HEX;
        rawArray[TRACE_OPTION_OFFSET] = traceFlagsHex.charAt(0);
        rawArray[TRACE_OPTION_OFFSET + 1] = traceFlagsHex.charAt(1);

        return new String(rawArray, 0, TRACEPARENT_HEADER_SIZE);
      }
    } catch (IllegalAccessException | InvocationTargetException e) {
      logger.log(Level.WARNING, "Failed retrieve trace parent as string from MessageWithTracingSupport", e);
    }

    return null;
  }

  /**
   * Delegates hex encoding of the id bytes to OpenTelemetry; the caller copies the returned
   * string's full length into the fixed-size buffer.
   */
  private static String traceIdToString(byte[] traceId) {
    return TraceId.fromBytes(traceId);
  }

  private static String spanIdToString(byte[] spanId) {
    return SpanId.fromBytes(spanId);
  }

  /**
   * Copies length chars of s, starting at srcBegin, into dest at dstBegin. A negative start or a
   * length longer than s throws StringIndexOutOfBoundsException, and System.arraycopy throws if
   * dest lacks room.
   */
  private static void toCharArray(String s,
                                  int srcBegin, char[] dest, int dstBegin, int length) {
    char[] c = s.toCharArray();
    if (srcBegin < 0) {
      throw new StringIndexOutOfBoundsException(srcBegin);
    } else if (length > c.length) {
      throw new StringIndexOutOfBoundsException(length);
    }
    System.arraycopy(c, srcBegin, dest, dstBegin, length);
  }

  /**
   * Includes the baggage methods, so the whole API counts as unusable when any one of the ten
   * lookups failed.
   */
  private static boolean isTracingContextApiValid() {
    return SET_TRACING_ID_BYTES_16_METHOD != null && SET_SPAN_ID_BYTES_8_METHOD != null
        && SET_SAMPLED_METHOD != null && SET_TRACE_STATE_METHOD != null
        && SET_BAGGAGE_METHOD != null
        && GET_TRACING_ID_BYTES_METHOD != null && GET_SPAN_ID_BYTES_METHOD != null
        && IS_SAMPLED_METHOD != null && GET_TRACE_STATE_METHOD != null
        && GET_BAGGAGE_METHOD != null;
  }
}
