/*
 * Traces Solace JCSMP message consumption inside the OpenTelemetry Java agent by creating a
 * CONSUMER span around listener callbacks and after timed receive calls. The type matcher selects
 * classes that implement one of three JCSMP listener or consumer interfaces, and transform binds
 * four nested advice classes to onReceive, onException, onReply and receive(int). Each enter
 * advice builds the span, stores it in the shared "otelSpan" advice local and returns a Scope; the
 * matching exit advice records any thrown exception, closes that Scope and ends the span, so enter
 * and exit always work as a pair. The parent is the thread's current context, or, when only the
 * root context is active, the context extracted from the message's properties through
 * SolaceJCSMPTextMapGetter.
 */
package com.jalverex.messaging.trace.propagation.javaagent;

import static io.opentelemetry.javaagent.extension.matcher.AgentElementMatchers.hasClassesNamed;
import static io.opentelemetry.javaagent.extension.matcher.AgentElementMatchers.implementsInterface;
import static net.bytebuddy.matcher.ElementMatchers.isMethod;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.namedOneOf;
import static net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

import com.jalverex.messaging.trace.propagation.SolaceJCSMPTextMapGetter;
import com.jalverex.messaging.trace.propagation.SolaceJCSMPTextMapSetter;
import com.jalverex.messaging.trace.propagation.VersionInfo;
import com.jalverex.messaging.trace.propagation.internal.MessagingAttribute;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.Consumer;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.Endpoint;
import com.solacesystems.jcsmp.FlowReceiver;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPVersion;
import com.solacesystems.jcsmp.Queue;
import com.solacesystems.jcsmp.RequestReplyListener;
import com.solacesystems.jcsmp.Topic;
import com.solacesystems.jcsmp.TopicEndpoint;
import com.solacesystems.jcsmp.XMLMessageListener;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.javaagent.extension.instrumentation.TypeInstrumentation;
import io.opentelemetry.javaagent.extension.instrumentation.TypeTransformer;

import java.util.concurrent.TimeUnit;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

public class SolaceJCSMPConsumerInstrumentation implements TypeInstrumentation {
  @Override
  public ElementMatcher<ClassLoader> classLoaderOptimization() {
    // Limits matching to class loaders that can see the named JCSMP types, so the agent does not
    // evaluate the type matcher where the library is absent.
    return hasClassesNamed(
      "com.solacesystems.jcsmp.XMLMessageListener",
      "com.solacesystems.jcsmp.RequestReplyListener",
      "com.solacesystems.jcsmp.Consumer"
    );
  }

  @Override
  public ElementMatcher<TypeDescription> typeMatcher() {
    // Matches a class if it implements any one of the three interfaces, directly or through a
    // supertype.
    return implementsInterface(namedOneOf(
      "com.solacesystems.jcsmp.XMLMessageListener",
      "com.solacesystems.jcsmp.RequestReplyListener",
      "com.solacesystems.jcsmp.Consumer"
    ));
  }

  @Override
  public void transform(TypeTransformer transformer) {
    // Only the one-argument onReceive(BytesXMLMessage) is advised; overloads with other signatures
    // stay untouched.
    transformer.applyAdviceToMethod(
      isMethod()
        .and(named("onReceive"))
        .and(takesArguments(1))
        .and(takesArgument(0, named("com.solacesystems.jcsmp.BytesXMLMessage"))),
      this.getClass().getName() + "$ListenerAsyncReceiveMethodAdvice");

    transformer.applyAdviceToMethod(
      isMethod()
        .and(named("onException"))
        .and(takesArguments(1))
        .and(takesArgument(0, named("com.solacesystems.jcsmp.JCSMPException"))),
      this.getClass().getName() + "$ListenerAsyncExceptionMethodAdvice");

    // The second parameter must be declared exactly as Object for the match to succeed.
    transformer.applyAdviceToMethod(
      isMethod()
        .and(named("onReply"))
        .and(takesArguments(2))
        .and(takesArgument(0, named("com.solacesystems.jcsmp.BytesXMLMessage")))
        .and(takesArgument(1, named(Object.class.getName()))),
      this.getClass().getName() + "$RequestReplyListenerOnReplyMethodAdvice");

    // Only receive with a single int timeout argument is advised; receive overloads with no
    // argument or other types get no span.
    transformer.applyAdviceToMethod(
      isMethod()
        .and(named("receive"))
        .and(takesArguments(1))
        .and(takesArgument(0, named(int.class.getName()))),
      this.getClass().getName() + "$ConsumerReceiveMethodAdvice");
  }

  @SuppressWarnings("unused")
  public static class RequestReplyListenerOnReplyMethodAdvice {
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static Scope before(@Advice.This RequestReplyListener classInstance,
                               @Advice.Argument(0) BytesXMLMessage msg,
                               @Advice.Argument(1) Object key,
                               @Advice.Local(value = "otelSpan") Span span) {
      OpenTelemetry openTelemetry = GlobalOpenTelemetry.get();
      Tracer tracer = GlobalOpenTelemetry.getTracer("solace-opentelemetry-jcsmp-integration", VersionInfo.VERSION);
      Context current = Context.current();
      // An already active context takes precedence, so message headers are read only when nothing
      // is in scope on this thread.
      if (current == Context.root()) {
        current = openTelemetry.getPropagators().getTextMapPropagator().extract(Context.current(), msg, new SolaceJCSMPTextMapGetter());
      }
      // The parent scope is opened here and handed to onExit through the return value, which
      // closes it.
      Scope parentScope = current.makeCurrent();

      String destType = "";
      String destName = "";
      String spanContextName = "";
      boolean isTemp = false;
      boolean isAnon = false;
      // With a consumer endpoint the endpoint name becomes both the destination attribute and the
      // span name; without one the message is treated as a direct topic message and its
      // destination is cast to Topic.
      Endpoint consumerEp = msg.getConsumerEndpoint();
      if (consumerEp != null) {
        destName = consumerEp.getName();
        spanContextName = destName;
        if (consumerEp instanceof Queue) {
          destType = "queue";
          isTemp = ((Queue) consumerEp).isTemporary();
          // Anonymity is only counted for temporary endpoints; for example a temporary,
          // non-anonymous queue "q1" gives span "consume q1" with the temporary attribute set and
          // no anonymous attribute.
          isAnon = isTemp && ((Queue) consumerEp).isAnonymous();
        } else if (consumerEp instanceof TopicEndpoint) {
          destType = "topic endpoint";
          isTemp = ((TopicEndpoint) consumerEp).isTemporary();
          isAnon = isTemp && ((TopicEndpoint) consumerEp).isAnonymous();
        }
      } else {
        destType = "topic";
        Topic dest = (Topic) msg.getDestination();
        destName = dest.getName();
        // Direct topic spans use the fixed label "(topic)" rather than the topic name, so span
        // names do not vary per topic; the real name still goes into the destination attribute.
        spanContextName = "(topic)";
        isTemp = dest.isTemporary();
        // Every temporary topic is also reported as anonymous, giving the span name "consume
        // (anonymous)".
        isAnon = isTemp;
      }
      // Start Otel span
      span = tracer.spanBuilder("consume " + (isAnon ? "(anonymous)" : spanContextName))
        .setSpanKind(SpanKind.CONSUMER)
        .setAttribute(MessagingAttribute.API_NAME.toString(),"jcsmp")
        .setAttribute(MessagingAttribute.API_VERSION.toString(), new JCSMPVersion().getSwVersion())
        .setAttribute(MessagingAttribute.DELIVERY_MODE.toString(), msg.getDeliveryMode().toString())
        .setAttribute(MessagingAttribute.DESTINATION.toString(), destName)
        .setAttribute(MessagingAttribute.DESTINATION_TYPE.toString(), destType)
        .setAttribute(MessagingAttribute.OPERATION.toString(),"consume")
        .setAttribute(MessagingAttribute.OPERATION_TYPE.toString(),"process")
        .setAttribute(MessagingAttribute.SYSTEM.toString(), "SolacePubSub+")
        .setParent(current)
        .startSpan();
      // For endpoint consumption DESTINATION already holds the endpoint name, so the topic the
      // message was published to is recorded in a separate attribute when it is a Topic.
      if (destType.equals("topic endpoint") || destType.equals("queue")) {
        Destination destination = msg.getDestination();
        if (destination instanceof Topic) {
          span.setAttribute(MessagingAttribute.SOLACE_TOPIC_NAME.toString(), destination.getName());
        }
      }
      if (msg.getApplicationMessageId() != null)
        span.setAttribute(MessagingAttribute.MESSAGE_ID.toString(), msg.getApplicationMessageId());
      // The temporary and anonymous flags are added only when true, so a non-temporary destination
      // carries neither attribute.
      if (isTemp)
        span.setAttribute(MessagingAttribute.DESTINATION_TEMPORARY.toString(), true);
      if (isAnon)
        span.setAttribute(MessagingAttribute.DESTINATION_ANONYMOUS.toString(), true);
      return parentScope;
    }

    /**
     * Because onThrowable is set, this also runs when onReply throws; the exception class, the
     * exception and an ERROR status are recorded before cleanup.
     */
    @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void onExit(@Advice.Thrown Throwable throwable,
                              @Advice.Local(value = "otelSpan") Span span,
                              @Advice.Enter Scope scope) {
      if (throwable != null) {
        span.setAttribute(MessagingAttribute.ERROR_TYPE.toString(), throwable.getClass().getName());
        span.recordException(throwable);
        span.setStatus(StatusCode.ERROR);
      }
      // The scope is closed before the span ends so the thread's context is restored even if
      // ending the span has side effects.
      scope.close();
      span.end();
    }
  }

  @SuppressWarnings("unused")
  public static class ListenerAsyncReceiveMethodAdvice {
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static Scope before(@Advice.This XMLMessageListener classInstance,
                               @Advice.Argument(0) BytesXMLMessage msg,
                               @Advice.Local(value = "otelSpan") Span span) {
      OpenTelemetry openTelemetry = GlobalOpenTelemetry.get();
      Tracer tracer = GlobalOpenTelemetry.getTracer("solace-opentelemetry-jcsmp-integration", VersionInfo.VERSION);
      Context current = Context.current();
      // Same precedence rule as onReply: headers are consulted only when the thread carries the
      // root context.
      if (current == Context.root()) {
        current = openTelemetry.getPropagators().getTextMapPropagator().extract(Context.current(), msg, new SolaceJCSMPTextMapGetter());
      }

      String destType = "";
      String destName = "";
      String spanContextName = "";
      boolean isTemp = false;
      boolean isAnon = false;
      Endpoint consumerEp = msg.getConsumerEndpoint();
      if (consumerEp != null) {
        destName = consumerEp.getName();
        spanContextName = destName;
        if (consumerEp instanceof Queue) {
          destType = "queue";
          isTemp = ((Queue) consumerEp).isTemporary();
          isAnon = isTemp && ((Queue) consumerEp).isAnonymous();
        } else if (consumerEp instanceof TopicEndpoint) {
          destType = "topic endpoint";
          isTemp = ((TopicEndpoint) consumerEp).isTemporary();
          isAnon = isTemp && ((TopicEndpoint) consumerEp).isAnonymous();
        }
      } else {
        destType = "topic";
        Topic dest = (Topic) msg.getDestination();
        destName = dest.getName();
        spanContextName = "(topic)";
        isTemp = dest.isTemporary();
        isAnon = isTemp;
      }
      // Start Otel span, set as current context and scope
      span = tracer.spanBuilder("consume " + (isAnon ? "(anonymous)" : spanContextName))
        .setSpanKind(SpanKind.CONSUMER)
        .setAttribute(MessagingAttribute.API_NAME.toString(),"jcsmp")
        .setAttribute(MessagingAttribute.API_VERSION.toString(), new JCSMPVersion().getSwVersion())
        .setAttribute(MessagingAttribute.DELIVERY_MODE.toString(), msg.getDeliveryMode().toString())
        .setAttribute(MessagingAttribute.DESTINATION.toString(), destName)
        .setAttribute(MessagingAttribute.DESTINATION_TYPE.toString(), destType)
        .setAttribute(MessagingAttribute.OPERATION.toString(),"consume")
        .setAttribute(MessagingAttribute.OPERATION_TYPE.toString(),"process")
        .setAttribute(MessagingAttribute.SYSTEM.toString(), "SolacePubSub+")
        .setParent(current)
        .startSpan();
      if (destType.equals("topic endpoint") || destType.equals("queue")) {
        Destination destination = msg.getDestination();
        if (destination instanceof Topic) {
          span.setAttribute(MessagingAttribute.SOLACE_TOPIC_NAME.toString(), destination.getName());
        }
      }
      if (msg.getApplicationMessageId() != null)
        span.setAttribute(MessagingAttribute.MESSAGE_ID.toString(), msg.getApplicationMessageId());
      if (isTemp)
        span.setAttribute(MessagingAttribute.DESTINATION_TEMPORARY.toString(), true);
      if (isAnon)
        span.setAttribute(MessagingAttribute.DESTINATION_ANONYMOUS.toString(), true);

      // Make the span the current context and set scope
      Scope scope = span.makeCurrent();
      // The span context is written back into the message through SolaceJCSMPTextMapSetter, so
      // code that later reads the message's trace headers sees this consume span as the parent.
      TextMapPropagator textMapPropagator = openTelemetry.getPropagators().getTextMapPropagator();
      // Context.current() already reflects the span here because its scope was opened just above;
      // reordering these steps would inject the parent context instead.
      textMapPropagator.inject(Context.current(), msg, new SolaceJCSMPTextMapSetter());
      // Returning the span's own scope means onExit closes the scope that made this span current.
      return scope;
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void onExit(@Advice.Thrown Throwable throwable,
                              @Advice.Local(value = "otelSpan") Span span,
                              @Advice.Enter Scope scope) {
      if (throwable != null) {
        span.setAttribute(MessagingAttribute.ERROR_TYPE.toString(), throwable.getClass().getName());
        span.recordException(throwable);
        span.setStatus(StatusCode.ERROR);
      }
      scope.close();
      span.end();
    }
  }

  @SuppressWarnings("unused")
  public static class ListenerAsyncExceptionMethodAdvice {
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static Scope before(@Advice.This XMLMessageListener classInstance,
                               @Advice.Argument(0) JCSMPException exception,
                               @Advice.Local(value = "otelSpan") Span span) {
      Tracer tracer = GlobalOpenTelemetry.getTracer("solace-opentelemetry-jcsmp-integration", VersionInfo.VERSION);
      Context current = Context.current();
      // Re-opens the current context only to obtain a Scope that onExit can close symmetrically
      // with the other advices.
      Scope parentScope = current.makeCurrent();

      span = tracer.spanBuilder("consume ERROR")
        .setSpanKind(SpanKind.CONSUMER)
        .setAttribute(MessagingAttribute.API_NAME.toString(),"jcsmp")
        .setAttribute(MessagingAttribute.API_VERSION.toString(), new JCSMPVersion().getSwVersion())
        .setAttribute(MessagingAttribute.OPERATION.toString(),"consume")
        .setAttribute(MessagingAttribute.OPERATION_TYPE.toString(),"process")
        .setAttribute(MessagingAttribute.SYSTEM.toString(), "SolacePubSub+")
        .setAttribute(MessagingAttribute.ERROR_TYPE.toString(), exception.getClass().getName())
        .setParent(current)
        .startSpan();
      // The exception passed to the callback is recorded and the status set to ERROR at span
      // start, before the callback body runs.
      span.recordException(exception);
      span.setStatus(StatusCode.ERROR);
      return parentScope;
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void onExit(@Advice.Thrown Throwable throwable,
                              @Advice.Local(value = "otelSpan") Span span,
                              @Advice.Enter Scope scope) {
      // If onException itself throws, ERROR_TYPE is overwritten with the thrown exception's class,
      // and that exception is recorded as a second event.
      if (throwable != null) {
        span.setAttribute(MessagingAttribute.ERROR_TYPE.toString(), throwable.getClass().getName());
        span.recordException(throwable);
        span.setStatus(StatusCode.ERROR);
      }
      scope.close();
      span.end();
    }
  }

  @SuppressWarnings("unused")
  public static class ConsumerReceiveMethodAdvice {
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void before(@Advice.Local(value = "spanStartTime") Long spanStartTime) {
      // The millisecond timestamp is carried to onExit in the "spanStartTime" advice local and
      // becomes the span's start time.
      spanStartTime = System.currentTimeMillis();
    }

    /**
     * For example, receive entered at 1000 ms and returning a message at 1250 ms yields a span
     * starting at 1000 ms and ending when span.end() runs just after.
     */
    @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
    public static void onExit(@Advice.This Consumer classInstance,
      @Advice.Thrown Throwable throwable,
      @Advice.Argument(0) int timeoutInMsecs,
      @Advice.Return BytesXMLMessage msg,
      @Advice.Local(value = "otelSpan") Span span,
      @Advice.Local(value = "spanStartTime") Long spanStartTime
    ) {
      // A receive that returns no message, such as a timeout, produces no span.
      if (msg == null)
        return;
      // Skips messages returned by a FlowReceiver for a topic destination when a positive timeout
      // was used and the message has no consumer endpoint.
      if (msg.getDestination() instanceof Topic && classInstance instanceof FlowReceiver) {
        if (timeoutInMsecs > 0 && msg.getConsumerEndpoint() == null)
          return;
      }

      OpenTelemetry openTelemetry = GlobalOpenTelemetry.get();
      Tracer tracer = GlobalOpenTelemetry.getTracer("solace-opentelemetry-jcsmp-integration", VersionInfo.VERSION);
      Context current = Context.current();
      if (current == Context.root()) {
        current = openTelemetry.getPropagators().getTextMapPropagator().extract(Context.current(), msg, new SolaceJCSMPTextMapGetter());
      }
      // The parent is made current only while the span is built, and the try-with-resources closes
      // it on every path.
      try (Scope ignored = current.makeCurrent()) {
        String destType = "";
        String destName = "";
        String spanContextName = "";
        boolean isTemp = false;
        boolean isAnon = false;
        Endpoint consumerEp = msg.getConsumerEndpoint();
        if (consumerEp != null) {
          destName = consumerEp.getName();
          spanContextName = destName;
          if (consumerEp instanceof Queue) {
            destType = "queue";
            isTemp = ((Queue) consumerEp).isTemporary();
            isAnon = isTemp && ((Queue) consumerEp).isAnonymous();
          } else if (consumerEp instanceof TopicEndpoint) {
            destType = "topic endpoint";
            isTemp = ((TopicEndpoint) consumerEp).isTemporary();
            isAnon = isTemp && ((TopicEndpoint) consumerEp).isAnonymous();
          }
        } else {
          destType = "topic";
          Topic dest = (Topic) msg.getDestination();
          destName = dest.getName();
          spanContextName = "(topic)";
          isTemp = dest.isTemporary();
          isAnon = isTemp;
        }
        // Start Otel span, set as current context and scope
        span = tracer.spanBuilder("consume " + (isAnon ? "(anonymous)" : spanContextName))
          .setSpanKind(SpanKind.CONSUMER)
          .setAttribute(MessagingAttribute.API_NAME.toString(), "jcsmp")
          .setAttribute(MessagingAttribute.API_VERSION.toString(), new JCSMPVersion().getSwVersion())
          .setAttribute(MessagingAttribute.DELIVERY_MODE.toString(), msg.getDeliveryMode().toString())
          .setAttribute(MessagingAttribute.DESTINATION.toString(), destName)
          .setAttribute(MessagingAttribute.DESTINATION_TYPE.toString(), destType)
          .setAttribute(MessagingAttribute.OPERATION.toString(), "consume")
          .setAttribute(MessagingAttribute.OPERATION_TYPE.toString(), "receive")
          .setAttribute(MessagingAttribute.SYSTEM.toString(), "SolacePubSub+")
          .setStartTimestamp(spanStartTime, TimeUnit.MILLISECONDS)
          .setParent(current)
          .startSpan();
        if (destType.equals("topic endpoint") || destType.equals("queue")) {
          Destination destination = msg.getDestination();
          if (destination instanceof Topic) {
            span.setAttribute(MessagingAttribute.SOLACE_TOPIC_NAME.toString(), destination.getName());
          }
        }
        if (msg.getApplicationMessageId() != null)
          span.setAttribute(MessagingAttribute.MESSAGE_ID.toString(), msg.getApplicationMessageId());
        if (isTemp)
          span.setAttribute(MessagingAttribute.DESTINATION_TEMPORARY.toString(), true);
        if (isAnon)
          span.setAttribute(MessagingAttribute.DESTINATION_ANONYMOUS.toString(), true);
        if (throwable != null) {
          span.setAttribute(MessagingAttribute.ERROR_TYPE.toString(), throwable.getClass().getName());
          span.recordException(throwable);
          span.setStatus(StatusCode.ERROR);
        }
        // The span is made current only long enough to inject its context into the message, so
        // later consumers of the message headers link to this receive span.
        try (Scope ignore2 = span.makeCurrent()) {
          TextMapPropagator textMapPropagator = openTelemetry.getPropagators().getTextMapPropagator();
          textMapPropagator.inject(Context.current(), msg, new SolaceJCSMPTextMapSetter());
        }
        // The span ends right away, so its duration covers the wait inside receive and not the
        // application's later handling of the message.
        span.end();
      }
    }
  }
}
