/*
 * Adds OpenTelemetry tracing to JCSMP publishing by inlining ByteBuddy advice into classes that
 * implement the producer or requestor interface. transform binds each matched method to a nested
 * advice class by name. The send and request advice start a PRODUCER span on enter, inject its
 * context into the outgoing message, make a parent context current and close that scope on exit.
 * Direct and transacted sends end their span on exit; guaranteed sends leave their span open for
 * the ack, error and unacked hook advice to end. The blocking request advice also records a
 * CONSUMER span for the returned reply.
 */
package com.jalverex.messaging.trace.propagation.javaagent;

import static io.opentelemetry.javaagent.extension.matcher.AgentElementMatchers.hasClassesNamed;
import static io.opentelemetry.javaagent.extension.matcher.AgentElementMatchers.implementsInterface;
import static net.bytebuddy.matcher.ElementMatchers.isMethod;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.namedOneOf;
import static net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

import com.jalverex.messaging.trace.propagation.MessageTracingSupport;
import com.jalverex.messaging.trace.propagation.SolaceJCSMPTextMapGetter;
import com.jalverex.messaging.trace.propagation.SolaceJCSMPTextMapSetter;
import com.jalverex.messaging.trace.propagation.VersionInfo;
import com.jalverex.messaging.trace.propagation.internal.MessagingAttribute;
import com.jalverex.messaging.trace.propagation.internal.MessagingOperation;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.Endpoint;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPSendMultipleEntry;
import com.solacesystems.jcsmp.JCSMPVersion;
import com.solacesystems.jcsmp.Queue;
import com.solacesystems.jcsmp.Topic;
import com.solacesystems.jcsmp.TopicEndpoint;
import com.solacesystems.jcsmp.XMLMessage;
import com.solacesystems.jcsmp.XMLMessageProducer;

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
import java.util.logging.Level;
import java.util.logging.Logger;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatcher;

/*
This class instruments the JCSMP producer.
*/
public class SolaceJCSMPProducerInstrumentation implements TypeInstrumentation {
    
    /**
     * Lets the agent rule out a class loader by looking up the two named JCSMP interfaces before
     * any per-type matching runs; the names here must stay in step with typeMatcher.
     */
    @Override
    public ElementMatcher<ClassLoader> classLoaderOptimization() {
        return hasClassesNamed("com.solacesystems.jcsmp.XMLMessageProducer","com.solacesystems.jcsmp.Requestor");
    }

    /**
     * Matches any type implementing either interface, so every method matcher in transform is
     * tried on producers and requestors alike; a type that lacks a matched method gets no advice
     * for it.
     */
    @Override
    public ElementMatcher<TypeDescription> typeMatcher() {
        return implementsInterface(namedOneOf("com.solacesystems.jcsmp.XMLMessageProducer","com.solacesystems.jcsmp.Requestor"));
    }

    /**
     * Each call pairs a method matcher with the binary name of a nested advice class, built as
     * this class's name plus "$" and the simple name, so renaming a nested class means changing
     * the matching string here. The matchers fix the exact parameter count and types, so overloads
     * with other signatures stay unadvised.
     */
    @Override
    public void transform(TypeTransformer transformer){
        // Only the two-argument send(XMLMessage, Destination) is advised; the advice reads
        // argument 0 as the message and argument 1 as the destination, so the order here must
        // match.
        transformer.applyAdviceToMethod(
            isMethod()
                .and(named("send"))
                .and(takesArguments(2))
                .and(takesArgument(0, named("com.solacesystems.jcsmp.XMLMessage")))
                .and(takesArgument(1, named("com.solacesystems.jcsmp.Destination"))),
            this.getClass().getName() + "$ProducerSendWithDestinationMethodAdvice"
        );
        // Matches sendMultiple(entries[], int, int, int); the advice reads arguments 0 to 2 as the
        // entry array, the offset and the count.
        transformer.applyAdviceToMethod(
            isMethod()
                .and(named("sendMultiple"))
                .and(takesArguments(4))
                .and(new ElementMatcher<MethodDescription>(){
                    @Override
                    public boolean matches(MethodDescription target){
                        // The isArray test comes first, so getComponentType is read only for array
                        // types. The component is matched by name suffix, so any type whose name
                        // ends in JCSMPSendMultipleEntry passes.
                        return target.getParameters().get(0).getType().isArray() &&
                            target.getParameters().get(0).getType().getComponentType().getTypeName().endsWith("JCSMPSendMultipleEntry");
                    }
                })
                .and(takesArgument(1, named(int.class.getName())))
                .and(takesArgument(2, named(int.class.getName())))
                .and(takesArgument(3, named(int.class.getName()))),
            this.getClass().getName() + "$ProducerSendMultipleEntryMethodAdvice"
        );
        // The blocking request takes the message, a timeout and the destination. Its exit advice
        // binds the return value as a BytesXMLMessage reply, so a matched method's return type
        // must be assignable to that.
        transformer.applyAdviceToMethod(
            isMethod()
                .and(named("request"))
                .and(takesArguments(3))
                .and(takesArgument(0, named("com.solacesystems.jcsmp.XMLMessage")))
                .and(takesArgument(1, named(long.class.getName())))
                .and(takesArgument(2, named("com.solacesystems.jcsmp.Destination"))),
            this.getClass().getName() + "$BlockingRequestMethodAdvice"
        );
        // The asynchronous request with a reply listener, a timeout, the destination and an Object
        // argument; its advice reads only arguments 0 and 3.
        transformer.applyAdviceToMethod(
            isMethod()
                .and(named("request"))
                .and(takesArguments(5))
                .and(takesArgument(0, named("com.solacesystems.jcsmp.XMLMessage")))
                .and(takesArgument(1, named("com.solacesystems.jcsmp.RequestReplyListener")))
                .and(takesArgument(2, named(long.class.getName())))
                .and(takesArgument(3, named("com.solacesystems.jcsmp.Destination")))
                .and(takesArgument(4, named(Object.class.getName()))),
            this.getClass().getName() + "$AsyncRequestMethodAdvice"
        );
        // sendReply(request, reply): the advice takes the publish destination from the request's
        // reply-to and the delivery mode from the reply.
        transformer.applyAdviceToMethod(
            isMethod()
                .and(named("sendReply"))
                .and(takesArguments(2))
                .and(takesArgument(0, named("com.solacesystems.jcsmp.XMLMessage")))
                .and(takesArgument(1, named("com.solacesystems.jcsmp.XMLMessage"))),
            this.getClass().getName() + "$ProducerSendReplyMethodAdvice"
        );
        // ackTraceHook receives one Object; the advice acts only when it is an OpenTelemetry
        // Context and otherwise logs and does nothing.
        transformer.applyAdviceToMethod(
            isMethod()
                .and(named("ackTraceHook"))
                .and(takesArguments(1))
                .and(takesArgument(0, named(Object.class.getName()))),
            this.getClass().getName() + "$ProducerAckTraceHookMethodAdvice"
        );
        // The two errorTraceHook overloads differ by parameter count: this one carries a context
        // object and the exception, the next only an exception, and each has its own advice.
        transformer.applyAdviceToMethod(
            isMethod()
                .and(named("errorTraceHook"))
                .and(takesArguments(2))
                .and(takesArgument(0, named(Object.class.getName())))
                .and(takesArgument(1, named("com.solacesystems.jcsmp.JCSMPException"))),
            this.getClass().getName() + "$ProducerErrorTraceHookMethodAdvice"
        );
        // Without a context object there is no stored span to end, so this overload's advice
        // starts and ends a span of its own.
        transformer.applyAdviceToMethod(
            isMethod()
                .and(named("errorTraceHook"))
                .and(takesArguments(1))
                .and(takesArgument(0, named("com.solacesystems.jcsmp.JCSMPException"))),
            this.getClass().getName() + "$ProducerErrorTraceHookWithOnlyExceptionMethodAdvice"
        );
        // unAckedTraceHook receives the same kind of context object as the ack hook; its advice
        // marks the span inside as failed and ends it.
        transformer.applyAdviceToMethod(
            isMethod()
                .and(named("unAckedTraceHook"))
                .and(takesArguments(1))
                .and(takesArgument(0, named(Object.class.getName()))),
            this.getClass().getName() + "$ProducerUnAckedTraceHookMethodAdvice"
        );
    }


    /**
     * Advice for send(message, destination). The span passes from enter to exit through the
     * otelSpan local and the parent scope through the enter return value; both live only for one
     * call on one thread.
     */
    @SuppressWarnings("unused")
    public static class ProducerSendWithDestinationMethodAdvice {
        /**
         * Returns the scope that made the parent context current, or null to tell onExit to do
         * nothing. Exceptions are suppressed, so a failure before the return also reaches onExit
         * as null.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static Scope before(@Advice.This XMLMessageProducer producer,
                                   @Advice.Argument(0) XMLMessage message,
                                   @Advice.Argument(1) Destination destination,
                                   @Advice.Local("otelSpan") Span span) {
            // Do not instrument infrastructure messages
            if (message.isReplyMessage() && message.getReplyTo() == null
                    && message.getCorrelationId() != null && message.getCorrelationId().startsWith("#REQ")) {
                // Reply messages with no reply-to and a "#REQ" correlation ID get no span, and the
                // null return makes the exit advice skip this call. A message with no correlation
                // ID is traced.
                return null;
            }
            // A DIRECT, non-reply message with a reply-to and a correlation ID starting with
            // "#REQ" gets no span from this advice; the same message sent PERSISTENT or
            // NON_PERSISTENT is still traced.
            if (!message.isReplyMessage() && message.getReplyTo() != null
            && message.getCorrelationId() != null && message.getCorrelationId().startsWith("#REQ")
            && message.getDeliveryMode() == DeliveryMode.DIRECT) { // blocking requests are direct messages
                return null;
            }
            // The global instance supplies the propagator used for both extracting and injecting.
            OpenTelemetry openTelemetry = GlobalOpenTelemetry.get();
            // The tracer name and version are repeated in every advice. Keep them
            // identical so that all spans share one instrumentation scope.
            final Tracer tracer = GlobalOpenTelemetry.getTracer("solace-opentelemetry-jcsmp-integration",
                    VersionInfo.VERSION);
            // Headers already on the message are read only when no context is current, so a span
            // active on the calling thread takes precedence over context carried by the message.
            Context context = Context.current();
            // check if there is already an context propagated. If not, attach to upstream if any
            if (context == Context.root()) {
                context = openTelemetry.getPropagators().getTextMapPropagator()
                            .extract(Context.current(), message, new SolaceJCSMPTextMapGetter());
            }
            // Runs after extraction, so a reply's publish span has no parent and starts a new
            // trace even when the message carries headers or a span is active.
            if (message.isReplyMessage()) { // Publishing response, break the link with request message
                context = Context.root();
            }
            // Kept open across the real send and closed by onExit; the scopes opened for injection
            // below are closed before returning, so this one is the innermost scope when onExit
            // runs.
            Scope parentScope = context.makeCurrent();
            
            // A destination that is neither Queue nor Topic keeps both strings empty, so the span
            // name is the operation followed by a single space and the destination type attribute
            // is empty.
            String destKind = ""; // default value
            String spanDestName = "";
            boolean isTemporary = destination.isTemporary();
            boolean isTemporaryOrAnonymous = false;
            // A queue counts as anonymous only when it is both temporary and anonymous. Example: a
            // temporary, non-anonymous queue named q1 gives a span name ending in q1, with the
            // temporary attribute set and no anonymous attribute.
            if (destination instanceof Queue) {
                destKind = "queue";
                isTemporaryOrAnonymous = isTemporary && ((Queue)destination).isAnonymous();
                spanDestName = destination.getName();
            } else if (destination instanceof Topic) {
                // Topic names are left out of the span name but still recorded in the destination
                // attribute; every temporary topic counts as anonymous.
                destKind = "topic";
                spanDestName = "(topic)";
                isTemporaryOrAnonymous = isTemporary;
            }
            // The destination attribute always holds the real name, even when the span name says
            // (anonymous). The JCSMP software version is read from a new JCSMPVersion on each
            // call.
            span = tracer.spanBuilder(MessagingOperation.publish + " " + (isTemporaryOrAnonymous ? "(anonymous)" : spanDestName))
                    .setSpanKind(SpanKind.PRODUCER)
                    .setAttribute(MessagingAttribute.API_NAME.toString(), "jcsmp")
                    .setAttribute(MessagingAttribute.API_VERSION.toString(), new JCSMPVersion().getSwVersion())
                    .setAttribute(MessagingAttribute.DESTINATION.toString(), destination.getName())
                    .setAttribute(MessagingAttribute.DESTINATION_TYPE.toString(), destKind)
                    .setAttribute(MessagingAttribute.DELIVERY_MODE.toString(), message.getDeliveryMode().toString())
                    .setAttribute(MessagingAttribute.OPERATION.toString(), "publish")
                    .setAttribute(MessagingAttribute.OPERATION_TYPE.toString(), "publish")
                    .setAttribute(MessagingAttribute.SYSTEM.toString(), "SolacePubSub+")
                    .setParent(context)
                    .startSpan();
            // Optional attributes are added after the span starts and only when they apply, so an
            // absent message id or a non-temporary destination leaves no attribute at all.
            if (message.getApplicationMessageId() != null) {
                span.setAttribute(MessagingAttribute.MESSAGE_ID.toString(), message.getApplicationMessageId());
            }
            if (isTemporary) {
                span.setAttribute(MessagingAttribute.DESTINATION_TEMPORARY.toString(), true);
            }
            if (isTemporaryOrAnonymous) {
                span.setAttribute(MessagingAttribute.DESTINATION_ANONYMOUS.toString(), true);
            }
            // For direct sends and transacted producers the span is current only while injecting,
            // so the message carries this span as parent while the thread returns to the parent
            // context opened above.
            if (message.getDeliveryMode() == DeliveryMode.DIRECT || producer.isTransacted()) {
                Scope scope = span.makeCurrent();
                try {
                    TextMapPropagator propagator =  openTelemetry.getPropagators().getTextMapPropagator();
                    propagator.inject(Context.current(), message, new SolaceJCSMPTextMapSetter());
                }
                finally {
		            // Closing this inner scope restores the parent context; parentScope itself
		            // stays open for onExit.
		            if (scope != null) scope.close();
                }
            } else {  // Guaranteed message
                // In guaranteed mode, the publish operation does not really do the publish.
                // To enable the span to be an ancestor of the span created in the broker trace hook,
                // it is to be registered as current span in the context.
                // It also injects the context so that the user can use it to create future descendants
                // (e.g. publish some msg to tell a story of a publish of sub-task in a workflow)
                if (message.getDeliveryMode() == DeliveryMode.NON_PERSISTENT || message.getDeliveryMode() == DeliveryMode.PERSISTENT) {
                    // save the OTel context
                    Context otelContext = Context.current().with(span);
                    // Only a message implementing MessageTracingSupport keeps this context object;
                    // the hook advice below expects a Context argument and ends the span inside
                    // it.
                    if (message instanceof MessageTracingSupport) {
                        ((MessageTracingSupport)message).setContext(otelContext);
                    }
                    // The span is injected without being made current, so the thread keeps the
                    // parent context; a delivery mode other than the three named gets neither
                    // injection nor a stored context.
                    TextMapPropagator propagator =  openTelemetry.getPropagators().getTextMapPropagator();
                    propagator.inject(Context.current().with(span), message, new SolaceJCSMPTextMapSetter());
                }
            }
            // A non-null return is what lets onExit run its body.
            return parentScope;
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Thrown Throwable throwable,
                                    @Advice.Local("otelSpan") Span span,
                                    @Advice.Enter Scope scope,
                                    @Advice.Argument(0) XMLMessage message,
                                    @Advice.This XMLMessageProducer producer) {
            if (scope == null) {
                return;
            }
            // A failed send ends the span whatever the delivery mode, so a guaranteed span is
            // ended here too.
            if (throwable != null) {
                span.setAttribute(MessagingAttribute.ERROR_TYPE.toString(), throwable.getClass().getName());
                span.recordException(throwable);
                span.setStatus(StatusCode.ERROR);
		        // The scope is closed before the span ends, restoring the caller's context.
		        scope.close();
                span.end();
                return;
            }
            // the scope is always closed here; the span is ended only for direct messages or transacted sessions,
            // guaranteed messages end their span in the ack/error trace hooks.
            scope.close();
            // Must test the same condition as before; a guaranteed message on a non-transacted
            // producer keeps its span open for the hook advice, and ending it here as well would
            // end it twice.
            if (message.getDeliveryMode() == DeliveryMode.DIRECT || producer.isTransacted()) {
                span.end();
            }
        }
    }

    /**
     * Advice for sendMultiple. Spans and scopes sit in arrays shared with onExit through named
     * locals, one slot per entry from offset onward, and the isGuaranteedMsg local tells onExit
     * which spans to leave open.
     */
    @SuppressWarnings("unused")
    public static class ProducerSendMultipleEntryMethodAdvice {
        /**
         * Returns nothing; onExit learns everything it needs from the three locals and the
         * arguments.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static void before(@Advice.This XMLMessageProducer producer,
                                  @Advice.Argument(0) JCSMPSendMultipleEntry[] entries,
                                  @Advice.Argument(1) int offset,
                                  @Advice.Argument(2) int length,
                                  @Advice.Local("otelSpan") Span[] spans,
                                  @Advice.Local("otelScope") Scope[] scopes,
                                  @Advice.Local("isGuaranteedMsg") boolean isGuaranteedMsg) {
            // length is the number of entries from offset, so each array has length slots. For
            // example, offset 2 and length 3 give 3 slots, for entries 2, 3 and 4. When length is
            // 0 both arrays are empty, no span is started and the exit advice loops over nothing.
            scopes = new Scope[length];
            spans = new Span[length];
            OpenTelemetry openTelemetry = GlobalOpenTelemetry.get();
            final Tracer tracer = GlobalOpenTelemetry.getTracer("solace-opentelemetry-jcsmp-integration",
                    VersionInfo.VERSION);
            // arrays are sized from offset, so they are indexed relative to it
            int spanIndex = 0;
            for (int i = offset; i < offset + length; i++) {
                // Each entry supplies its own message and destination, so one batch can mix queues
                // and topics.
                XMLMessage message = entries[i].getMessage();
                // Scopes opened for earlier entries stay open through the loop, so from the second
                // entry on the current context is the one made current for the previous entry, and
                // extraction from the message runs only while that is still root.
                Context context = Context.current();
                // check if there is already an context propagated. If not, attach to upstream if any
                if (context == Context.root()) {
                    context = openTelemetry.getPropagators().getTextMapPropagator()
                            .extract(Context.current(), message, new SolaceJCSMPTextMapGetter());
                }
                // One scope per entry is opened here and kept until onExit.
                scopes[spanIndex] = context.makeCurrent();
                Destination destination = entries[i].getDestination();
                // Destination handling matches the single-send advice: a queue is anonymous only
                // when temporary and anonymous, a temporary topic always counts as anonymous, and
                // other destination types leave the names empty.
                String destKind = ""; // default value
                String spanDestName = "";
                boolean isTemporary = destination.isTemporary();
                boolean isTemporaryOrAnonymous = false;
                if (destination instanceof Queue) {
                    destKind = "queue";
                    isTemporaryOrAnonymous = isTemporary && ((Queue)destination).isAnonymous();
                    spanDestName = destination.getName();
                } else if (destination instanceof Topic) {
                    destKind = "topic";
                    spanDestName = "(topic)";
                    isTemporaryOrAnonymous = isTemporary;
                }
                // Each span's parent is the context chosen for its own entry, and every span is
                // started before the batch is actually sent.
                spans[spanIndex] = tracer.spanBuilder(MessagingOperation.publish + " " + (isTemporaryOrAnonymous ? "(anonymous)" : spanDestName))
                        .setSpanKind(SpanKind.PRODUCER)
                        .setAttribute(MessagingAttribute.API_NAME.toString(), "jcsmp")
                        .setAttribute(MessagingAttribute.API_VERSION.toString(), new JCSMPVersion().getSwVersion())
                        .setAttribute(MessagingAttribute.DESTINATION.toString(), destination.getName())
                        .setAttribute(MessagingAttribute.DESTINATION_TYPE.toString(), destKind)
                        .setAttribute(MessagingAttribute.DELIVERY_MODE.toString(), message.getDeliveryMode().toString())
                        .setAttribute(MessagingAttribute.OPERATION.toString(), "publish")
                        .setAttribute(MessagingAttribute.OPERATION_TYPE.toString(), "publish")
                        .setAttribute(MessagingAttribute.SYSTEM.toString(), "SolacePubSub+")
                        .setParent(context)
                        .startSpan();
                if (message.getApplicationMessageId() != null) {
                    spans[spanIndex].setAttribute(MessagingAttribute.MESSAGE_ID.toString(), message.getApplicationMessageId());
                }
                if (isTemporary) {
                    spans[spanIndex].setAttribute(MessagingAttribute.DESTINATION_TEMPORARY.toString(), true);
                }
                if (isTemporaryOrAnonymous) {
                    spans[spanIndex].setAttribute(MessagingAttribute.DESTINATION_ANONYMOUS.toString(), true);
                }
                // producer.isTransacted is the same for every entry, so with a transacted producer
                // all entries take this branch and isGuaranteedMsg stays false.
                if (message.getDeliveryMode() == DeliveryMode.DIRECT || producer.isTransacted()) {
                    Scope scope = spans[spanIndex].makeCurrent();
                    try {
                        TextMapPropagator propagator =  openTelemetry.getPropagators().getTextMapPropagator();
                        propagator.inject(Context.current(), message, new SolaceJCSMPTextMapSetter());
                    }
                    finally {
	                    if (scope != null) scope.close();
                    }
                } else {  // Guaranteed message
                    // In guaranteed mode, the publish operation does not really do the publish.
                    // To enable the span to be an ancestor of the span created in the broker trace hook,
                    // it is to be registered as current span in the context.
                    // It also injects the context so that the user can use it to create future descendants
                    // (e.g. publish some msg to tell a story of a publish of sub-task in a workflow)
                    if (message.getDeliveryMode() == DeliveryMode.NON_PERSISTENT || message.getDeliveryMode() == DeliveryMode.PERSISTENT) {
                        // The flag is set by the first guaranteed entry and never cleared, so it
                        // describes the whole batch. The exit advice then ends only the spans of
                        // the batch's direct entries.
                        isGuaranteedMsg = true;
                        // save the OTel context
                        Context otelContext = Context.current().with(spans[spanIndex]);
                        // As in the single-send advice, only a message implementing
                        // MessageTracingSupport keeps this context for the hook advice.
                        if (message instanceof MessageTracingSupport) {
                            ((MessageTracingSupport)message).setContext(otelContext);
                        }
                        TextMapPropagator propagator =  openTelemetry.getPropagators().getTextMapPropagator();
                        propagator.inject(Context.current().with(spans[spanIndex]), message, new SolaceJCSMPTextMapSetter());
                    }
                }
                // Advances with the loop, so spanIndex always equals i minus offset.
                spanIndex ++;
            }
        }

        /**
         * Entries are found again as entries[offset + index], which is why the offset argument is
         * bound here as well as the arrays.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Thrown Throwable throwable,
                                  @Advice.Argument(0) JCSMPSendMultipleEntry[] entries,
                                  @Advice.Argument(1) int offset,
                                  @Advice.Local("otelSpan") Span[] spans,
                                  @Advice.Local("otelScope") Scope[] scopes,
                                  @Advice.Local("isGuaranteedMsg") boolean isGuaranteedMsg,
                                  @Advice.This XMLMessageProducer producer) {
              // On failure every span in the batch is marked and ended, guaranteed ones included.
              if (throwable != null) {
                for (int index = 0; index < scopes.length; index ++) {
                    spans[index].setAttribute(MessagingAttribute.ERROR_TYPE.toString(), throwable.getClass().getName());
                    spans[index].recordException(throwable);
                    spans[index].setStatus(StatusCode.ERROR);
		    scopes[index].close();
                    spans[index].end();
                }
                return;
            }
            // the scopes are always closed here; the spans are ended only when no guaranteed message was sent,
            // or for direct entries; guaranteed messages end their span in the ack/error trace hooks.
            for (int index = 0; index < scopes.length; index ++) {
		scopes[index].close();
                // Example: with entries DIRECT then PERSISTENT on a non-transacted producer the
                // flag is true, so index 0 ends and index 1 stays open; with a transacted producer
                // or an all-direct batch the flag is false and every span ends here.
                if (!isGuaranteedMsg || entries[offset + index].getMessage().getDeliveryMode() == DeliveryMode.DIRECT) {
                    spans[index].end();
                }
            }
        }
    }

    /**
     * Advice for the asynchronous request that takes a listener. Unlike the send advice it has no
     * skip rule and no delivery-mode branch: the request is injected and its span ended on exit in
     * every mode.
     */
    @SuppressWarnings("unused")
    public static class AsyncRequestMethodAdvice {
        /**
         * Reads only the message and the destination; the listener, timeout and Object arguments
         * are not bound.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static Scope before(@Advice.Argument(0) XMLMessage requestMessage,
                                   @Advice.Argument(3) Destination destination,
                                   @Advice.Local("otelSpan") Span span) {
            OpenTelemetry openTelemetry = GlobalOpenTelemetry.get();
            final Tracer tracer = GlobalOpenTelemetry.getTracer("solace-opentelemetry-jcsmp-integration",
                    VersionInfo.VERSION);
            Context context = Context.current();
            // check if there is already an context propagated. If not, attach to upstream if any
            if (context == Context.root()) {
                context = openTelemetry.getPropagators().getTextMapPropagator()
                        .extract(Context.current(), requestMessage, new SolaceJCSMPTextMapGetter());
            }
            Scope parentScope = context.makeCurrent();
            
            // the request destination is always treated as a topic
            String destKind = "topic";
            String spanDestName = "(topic)";
            boolean isTemporary = destination.isTemporary();
            // A temporary destination is always reported as anonymous here, whatever its actual
            // type.
            boolean isTemporaryOrAnonymous = isTemporary;
            
            span = tracer.spanBuilder(MessagingOperation.publish + " " + (isTemporaryOrAnonymous ? "(anonymous)" : spanDestName))
                    .setSpanKind(SpanKind.PRODUCER)
                    .setAttribute(MessagingAttribute.API_NAME.toString(), "jcsmp")
                    .setAttribute(MessagingAttribute.API_VERSION.toString(), new JCSMPVersion().getSwVersion())
                    .setAttribute(MessagingAttribute.DESTINATION.toString(), destination.getName())
                    .setAttribute(MessagingAttribute.DESTINATION_TYPE.toString(), destKind)
                    .setAttribute(MessagingAttribute.DELIVERY_MODE.toString(), requestMessage.getDeliveryMode().toString())
                    .setAttribute(MessagingAttribute.OPERATION.toString(), "publish")
                    .setAttribute(MessagingAttribute.OPERATION_TYPE.toString(), "publish")
                    .setAttribute(MessagingAttribute.SYSTEM.toString(), "SolacePubSub+")
                    .setParent(context)
                    .startSpan();
            if (requestMessage.getApplicationMessageId() != null) {
                span.setAttribute(MessagingAttribute.MESSAGE_ID.toString(), requestMessage.getApplicationMessageId());
            }
            if (isTemporary) {
                span.setAttribute(MessagingAttribute.DESTINATION_TEMPORARY.toString(), true);
            }
            if (isTemporaryOrAnonymous) {
                span.setAttribute(MessagingAttribute.DESTINATION_ANONYMOUS.toString(), true);
            }
            // Injection happens for every delivery mode, with the span current only during the
            // inject call.
            Scope scope = span.makeCurrent();
            try {
                TextMapPropagator propagator =  openTelemetry.getPropagators().getTextMapPropagator();
                propagator.inject(Context.current(), requestMessage, new SolaceJCSMPTextMapSetter());
            } 
            finally {
	            if (scope != null) scope.close();
            }
            // The parent scope stays open until onExit closes it.
            return parentScope;
        }

        /**
         * The span covers only the request call itself; nothing here follows the reply delivered
         * later to the listener.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Thrown Throwable throwable,
                                  @Advice.Local("otelSpan") Span span,
                                  @Advice.Enter Scope scope) {
            if (throwable != null) {
                span.setAttribute(MessagingAttribute.ERROR_TYPE.toString(), throwable.getClass().getName());
                span.recordException(throwable);
                span.setStatus(StatusCode.ERROR);
                scope.close();
                span.end();
                return;
            }
            // can close the scope and span
            scope.close();
            span.end();
        }
    }

    /**
     * Advice for the blocking request, which returns the reply. The tracer and OpenTelemetry
     * instance are kept in named locals because onExit needs them again to build the reply's
     * CONSUMER span.
     */
    @SuppressWarnings("unused")
    public static class BlockingRequestMethodAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static Scope before(@Advice.Argument(0) XMLMessage message,
                                   @Advice.Argument(2) Destination destination,
                                   @Advice.Local("otelSpan") Span span,
                                   @Advice.Local("otelTracer") Tracer tracer,
                                   @Advice.Local("otel") OpenTelemetry openTelemetry) {
            // Assigned to the shared locals rather than to new variables, so onExit sees the same
            // instances.
            openTelemetry = GlobalOpenTelemetry.get();
            tracer = GlobalOpenTelemetry.getTracer("solace-opentelemetry-jcsmp-integration",
                    VersionInfo.VERSION);
            Context context = Context.current();
            // check if there is already an context propagated. If not, attach to upstream if any
            if (context == Context.root()) {
                context = openTelemetry.getPropagators().getTextMapPropagator()
                        .extract(Context.current(), message, new SolaceJCSMPTextMapGetter());
            }
            Scope parentScope = context.makeCurrent();
           
            // the request destination is always treated as a topic
            String destKind = "topic";
            String spanDestName = "(topic)";
            boolean isTemporary = destination.isTemporary();
            // As in the asynchronous request, a temporary destination always counts as anonymous.
            boolean isTemporaryOrAnonymous = isTemporary;
            
            span = tracer.spanBuilder(MessagingOperation.publish + " " + (isTemporaryOrAnonymous ? "(anonymous)" : spanDestName))
                    .setSpanKind(SpanKind.PRODUCER)
                    .setAttribute(MessagingAttribute.API_NAME.toString(), "jcsmp")
                    .setAttribute(MessagingAttribute.API_VERSION.toString(), new JCSMPVersion().getSwVersion())
                    .setAttribute(MessagingAttribute.DESTINATION.toString(), destination.getName())
                    .setAttribute(MessagingAttribute.DESTINATION_TYPE.toString(), destKind)
                    .setAttribute(MessagingAttribute.DELIVERY_MODE.toString(), message.getDeliveryMode().toString())
                    .setAttribute(MessagingAttribute.OPERATION.toString(), "publish")
                    .setAttribute(MessagingAttribute.OPERATION_TYPE.toString(), "publish")
                    .setAttribute(MessagingAttribute.SYSTEM.toString(), "SolacePubSub+")
                    .setParent(context)
                    .startSpan();
            if (message.getApplicationMessageId() != null) {
                span.setAttribute(MessagingAttribute.MESSAGE_ID.toString(), message.getApplicationMessageId());
            }
            if (isTemporary) {
                span.setAttribute(MessagingAttribute.DESTINATION_TEMPORARY.toString(), true);
            }
            if (isTemporaryOrAnonymous) {
                span.setAttribute(MessagingAttribute.DESTINATION_ANONYMOUS.toString(), true);
            }
            // Only the request message is injected here; the reply is handled in onExit.
            Scope scope = span.makeCurrent();
            try {
                TextMapPropagator propagator =  openTelemetry.getPropagators().getTextMapPropagator();
                propagator.inject(Context.current(), message, new SolaceJCSMPTextMapSetter());
            } 
            finally {
	            if (scope != null) scope.close();
            }
            return parentScope; // close this scope only outside the request publish
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Thrown Throwable throwable,
                                  @Advice.Local("otelSpan") Span span,
                                  @Advice.Enter Scope scope,
                                  @Advice.Return BytesXMLMessage replyMessage,
                                  @Advice.Local("otelTracer") Tracer tracer,
                                  @Advice.Local("otel") OpenTelemetry openTelemetry) {
            // A failed request ends the request span and records no reply span.
            if (throwable != null) {
                span.setAttribute(MessagingAttribute.ERROR_TYPE.toString(), throwable.getClass().getName());
                span.recordException(throwable);
                span.setStatus(StatusCode.ERROR);
                scope.close();
                span.end();
                return;
            }
            // can close the scope and span
            scope.close();
            // The request span ends before the reply span is built, so its duration covers the
            // blocking wait but not the reply handling.
            span.end();

            // reply message returned is BytesXMLMessage, not XMLMessage.
            if (replyMessage != null) {
                // With the request scope closed, the current context is the one from before the
                // call; only when that is root does the reply's own header context become the
                // parent.
                Context context = Context.current();  
                // check if there is already an context propagated. If not, attach to upstream if any  
                if (context == Context.root()) {
                    context = openTelemetry.getPropagators().getTextMapPropagator()
                            .extract(Context.current(), replyMessage, new SolaceJCSMPTextMapGetter());
                }
                // Makes the already-current context current again, so the extracted context serves
                // only as the explicit parent of the reply span.
                Scope parentScope = Context.current().makeCurrent();  
                try {
                    String destKind = "";
                    String destName = "";
                    String spanDestName = "";
                    String topicName = "";
                    boolean isTemporary = false;
                    boolean isTemporaryOrAnonymous = false;

                    // For a reply that came through a consumer endpoint, the endpoint name becomes
                    // both the destination and the span name; a temporary endpoint counts as
                    // anonymous only if it is also anonymous.
                    Endpoint consumerEndpoint = replyMessage.getConsumerEndpoint();
                    if (consumerEndpoint != null) {
                        destName = consumerEndpoint.getName();
                        spanDestName = destName;
                        if (consumerEndpoint instanceof Queue) {
                            destKind = "queue";
                            isTemporary = ((Queue)consumerEndpoint).isTemporary();
                            isTemporaryOrAnonymous = isTemporary && ((Queue)consumerEndpoint).isAnonymous();
                        } else if (consumerEndpoint instanceof TopicEndpoint) {
                            destKind = "topic endpoint";
                            isTemporary = ((TopicEndpoint)consumerEndpoint).isTemporary();
                            isTemporaryOrAnonymous = isTemporary && ((TopicEndpoint)consumerEndpoint).isAnonymous();
                        }
                    } else {
                        // Without a consumer endpoint the reply is handled as topic delivery and
                        // its destination is cast to Topic; the topic name stays out of the span
                        // name.
                        Topic topic = (Topic)replyMessage.getDestination();
                        destName = topic.getName();
                        spanDestName = "(topic)";
                        destKind = "topic";
                        isTemporary = topic.isTemporary();
                        isTemporaryOrAnonymous = isTemporary;
                    }
                    // Example: a reply delivered on a temporary, anonymous queue gives the span
                    // name consume (anonymous) with both the temporary and anonymous attributes
                    // set.
                    Span replyMessageSpan = tracer.spanBuilder("consume " + (isTemporaryOrAnonymous ? "(anonymous)" : spanDestName))
                                .setSpanKind(SpanKind.CONSUMER)
                                .setAttribute(MessagingAttribute.API_NAME.toString(), "jcsmp")
                                .setAttribute(MessagingAttribute.API_VERSION.toString(), new JCSMPVersion().getSwVersion())
                                .setAttribute(MessagingAttribute.DELIVERY_MODE.toString(), replyMessage.getDeliveryMode().toString())
                                .setAttribute(MessagingAttribute.DESTINATION.toString(), destName)
                                .setAttribute(MessagingAttribute.DESTINATION_TYPE.toString(), destKind)
                                .setAttribute(MessagingAttribute.OPERATION.toString(), "consume")
                                .setAttribute(MessagingAttribute.OPERATION_TYPE.toString(), "receive")
                                .setAttribute(MessagingAttribute.SYSTEM.toString(), "SolacePubSub+")
                                .setParent(context)
                                .startSpan();
                    // For queue and topic endpoint deliveries the topic the reply was published on
                    // gets its own attribute, since the destination attribute holds the endpoint
                    // name.
                    if (destKind.equals("topic endpoint") || destKind.equals("queue")) {
                        Destination responseDestination = replyMessage.getDestination();
                        if (responseDestination instanceof Topic) {
                            replyMessageSpan.setAttribute(MessagingAttribute.SOLACE_TOPIC_NAME.toString(), responseDestination.getName());
                        }
                    }
                    if (replyMessage.getApplicationMessageId() != null) {
                        replyMessageSpan.setAttribute(MessagingAttribute.MESSAGE_ID.toString(), replyMessage.getApplicationMessageId());
                    }
                    if (isTemporary) {
                        replyMessageSpan.setAttribute(MessagingAttribute.DESTINATION_TEMPORARY.toString(), true);
                    }
                    if (isTemporaryOrAnonymous) {
                        replyMessageSpan.setAttribute(MessagingAttribute.DESTINATION_ANONYMOUS.toString(), true);
                    }
                    // Makes the ended request span current, not the reply span, so the reply
                    // message is injected with the request span's context.
                    Scope scope2 = span.makeCurrent();
                    try {
                        TextMapPropagator propagator =  openTelemetry.getPropagators().getTextMapPropagator();
                        propagator.inject(Context.current(), replyMessage, new SolaceJCSMPTextMapSetter());
                    } finally {
                        if (scope2 != null) scope2.close();
                    }
                    // The reply span ends straight away, so it marks the moment the reply was
                    // handled rather than a wait.
                    replyMessageSpan.end();
                }
                finally {
		            // Restores the context that was current before this block.
		            if (parentScope != null) parentScope.close();
                }
            }
        }
    }

    /**
     * Advice for sendReply. The parent comes from the current thread or, if none, from the request
     * message's headers; the span describes the request's reply-to destination, while delivery
     * mode, message id and injection follow the reply message.
     */
    @SuppressWarnings("unused")
    public static class ProducerSendReplyMethodAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static Scope before(@Advice.This XMLMessageProducer producer,
                                   @Advice.Argument(0) XMLMessage requestMessage,
                                   @Advice.Argument(1) XMLMessage replyMessage,
                                   @Advice.Local("otelSpan") Span span) {
            OpenTelemetry openTelemetry = GlobalOpenTelemetry.get();
            final Tracer tracer = GlobalOpenTelemetry.getTracer("solace-opentelemetry-jcsmp-integration",
                    VersionInfo.VERSION);
            Context context = Context.current();
            // check if there is already an context propagated. If not, attach to upstream if any
            if (context == Context.root()) {
                // Unlike the send advice, the extracted request context is kept as parent, so a
                // reply published here joins the request's trace.
                context = openTelemetry.getPropagators().getTextMapPropagator()
                        .extract(Context.current(), requestMessage, new SolaceJCSMPTextMapGetter());
            }
            String destKind = ""; // default value
            String spanDestName = "";
            // The publish destination is the request's reply-to. A request without one makes
            // isTemporary throw before the parent context is made current; the exception is
            // suppressed and no span is started.
            Destination destination = requestMessage.getReplyTo(); // publishing destination will be replyTo destination of request message
            boolean isTemporary = destination.isTemporary();
            // The parent context becomes current only after the reply-to has been read.
            Scope parentScope = context.makeCurrent();
            boolean isTemporaryOrAnonymous = false;
            if (destination instanceof Queue) {
                destKind = "queue";
                isTemporaryOrAnonymous = isTemporary && ((Queue)destination).isAnonymous();
                spanDestName = destination.getName();
            } else if (destination instanceof Topic) {
                destKind = "topic";
                spanDestName = "(topic)";
                isTemporaryOrAnonymous = isTemporary;
            }
            // The destination attribute holds the reply-to's real name; the span name follows the
            // same queue and topic rules as the send advice.
            span = tracer.spanBuilder(MessagingOperation.publish + " " + (isTemporaryOrAnonymous ? "(anonymous)" : spanDestName))
                    .setSpanKind(SpanKind.PRODUCER)
                    .setAttribute(MessagingAttribute.API_NAME.toString(), "jcsmp")
                    .setAttribute(MessagingAttribute.API_VERSION.toString(), new JCSMPVersion().getSwVersion())
                    .setAttribute(MessagingAttribute.DESTINATION.toString(), destination.getName())
                    .setAttribute(MessagingAttribute.DESTINATION_TYPE.toString(), destKind)
                    .setAttribute(MessagingAttribute.DELIVERY_MODE.toString(), replyMessage.getDeliveryMode().toString())
                    .setAttribute(MessagingAttribute.OPERATION.toString(), "publish")
                    .setAttribute(MessagingAttribute.OPERATION_TYPE.toString(), "publish")
                    .setAttribute(MessagingAttribute.SYSTEM.toString(), "SolacePubSub+")
                    .setParent(context)
                    .startSpan();
            if (replyMessage.getApplicationMessageId() != null) {
                span.setAttribute(MessagingAttribute.MESSAGE_ID.toString(), replyMessage.getApplicationMessageId());
            }
            if (isTemporary) {
                span.setAttribute(MessagingAttribute.DESTINATION_TEMPORARY.toString(), true);
            }
            if (isTemporaryOrAnonymous) {
                span.setAttribute(MessagingAttribute.DESTINATION_ANONYMOUS.toString(), true);
            }
            // Chosen by the reply's delivery mode and the producer's transaction state; onExit
            // must apply the same test.
            if (replyMessage.getDeliveryMode() == DeliveryMode.DIRECT || producer.isTransacted()) {
                Scope scope = span.makeCurrent();
                try {
                    TextMapPropagator propagator =  openTelemetry.getPropagators().getTextMapPropagator();
                    propagator.inject(Context.current(), replyMessage, new SolaceJCSMPTextMapSetter());
                } 
                finally {
	                if (scope != null) scope.close();
                }
            }
            else
            {
                // In guaranteed mode, the publish operation does not really do the publish.
                // To enable the span to be an ancestor of the span created in the broker trace hook,
                // it is to be registered as current span in the context.
                // It also injects the context so that the user can use it to create future descendants
                // (e.g. publish some msg to tell a story of a publish of sub-task in a workflow)
                if (replyMessage.getDeliveryMode() == DeliveryMode.NON_PERSISTENT || replyMessage.getDeliveryMode() == DeliveryMode.PERSISTENT) {
                    // save the OTel context
                    Context otelContext = Context.current().with(span);
                    // Stores the context on the reply message, when it supports
                    // MessageTracingSupport, for the hook advice that ends guaranteed spans.
                    if (replyMessage instanceof MessageTracingSupport) {
                        ((MessageTracingSupport)replyMessage).setContext(otelContext);
                    }
                    TextMapPropagator propagator =  openTelemetry.getPropagators().getTextMapPropagator();
                    propagator.inject(Context.current().with(span), replyMessage, new SolaceJCSMPTextMapSetter());
                }
            }
            // Returned for onExit to close.
            return parentScope;
        }

        /**
         * Binds argument 1, the reply, so it makes the same delivery-mode choice as before.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Thrown Throwable throwable,
                                  @Advice.Local("otelSpan") Span span,
                                  @Advice.Enter Scope scope,
                                  @Advice.Argument(1) XMLMessage replyMessage,
                                  @Advice.This XMLMessageProducer producer) {
              // A failed sendReply ends the span whatever the delivery mode.
              if (throwable != null) {
                span.setAttribute(MessagingAttribute.ERROR_TYPE.toString(), throwable.getClass().getName());
                span.recordException(throwable);
                span.setStatus(StatusCode.ERROR);
                scope.close();
                span.end();
                return;
            }
            // the scope is always closed here; the span is ended only for direct messages or transacted sessions,
            // guaranteed messages end their span in the ack/error trace hooks.
            scope.close();
            // A guaranteed reply on a non-transacted producer keeps its span open for the hook
            // advice.
            if (replyMessage.getDeliveryMode() == DeliveryMode.DIRECT || producer.isTransacted()) {
                span.end();
            }
        }
    }

    /**
     * Advice for the ack hook. It ends the span held in the Context passed to the hook; within
     * this file, spans left open by the send advice for guaranteed messages are ended only by hook
     * advice like this one.
     */
    @SuppressWarnings("unused")
    public static class ProducerAckTraceHookMethodAdvice {
        /**
         * Returns a scope only for a Context argument; a null or other object is logged at SEVERE
         * and yields null, so onExit does nothing.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static Scope before(@Advice.Argument(0) Object contextObj,
                                   @Advice.Local("otelSpan") Span span) {
            Logger logger = Logger.getLogger(ProducerAckTraceHookMethodAdvice.class.getName());
            if (contextObj != null) {
                if (contextObj instanceof Context) {
                    // Making the stored context current puts its span on the thread for the hook's
                    // duration; when the context holds no span, Span.fromContext gives the invalid
                    // span, whose calls do nothing.
                    Context context = (Context)contextObj;
                    // Put the context on the stack
                    Scope parentScope = context.makeCurrent();
                    // safe to pick the top of the stack span
                    span = Span.fromContext(context);
                    return parentScope; // close it on the exit advice
                } else {
                    logger.log(Level.SEVERE, "Unexpected context type: " + contextObj.getClass().getName());
                    return null;
                }
            } else {
                logger.log(Level.SEVERE,"No context set on the message");
                return null;
            }
        }

        /**
         * Acts only when before returned a scope, which means the otelSpan local was set.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Thrown Throwable throwable,
                                  @Advice.Local("otelSpan") Span span,
                                  @Advice.Enter Scope scope) {
            if (scope != null) {
                // exit attached context and end the span
                scope.close();
                // A throwable from the hook itself is recorded on the span before it ends.
                if (throwable != null) {
                    span.setAttribute(MessagingAttribute.ERROR_TYPE.toString(), throwable.getClass().getName());
                    span.recordException(throwable);
                    span.setStatus(StatusCode.ERROR);
                }
                // Ends at an explicit wall-clock time in milliseconds rather than the tracer
                // clock's default end time.
                span.end(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Advice for the error hook that receives both a context object and the cause; the cause is
     * recorded on the span in that Context before the hook runs, and onExit ends it.
     */
    @SuppressWarnings("unused")
    public static class ProducerErrorTraceHookMethodAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static Scope before(@Advice.Argument(0) Object contextObj,
                                   @Advice.Argument(1) JCSMPException cause,
                                   @Advice.Local("otelSpan") Span span) {
            Logger logger = Logger.getLogger(ProducerErrorTraceHookMethodAdvice.class.getName());
            if (contextObj != null) {
                // Same Context handling as the ack advice; a null or foreign object is logged and
                // leaves onExit with nothing to do.
                if (contextObj instanceof Context) {
                    Context context = (Context)contextObj;
                    // Put the context on the stack
                    Scope parentScope = context.makeCurrent();
                    // safe to pick the top of the stack span
                    span = Span.fromContext(context);
                    // register error
                    span.setAttribute(MessagingAttribute.ERROR_TYPE.toString(), cause.getClass().getName());
                    // ERROR_TYPE holds the cause's class name, and the exception event and error
                    // status are set before the hook body runs.
                    span.recordException(cause);
                    span.setStatus(StatusCode.ERROR);
                    return parentScope; // close it on the exit advice
                } else {
                    logger.log(Level.SEVERE, "Unexpected context type: " + contextObj.getClass().getName());
                    return null;
                }
            } else {
                logger.log(Level.SEVERE,"No context set on the message");
                return null;
            }
        }

        /**
         * Unlike the ack advice, a throwable from the hook itself is not recorded; only the cause
         * from before appears on the span.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Local("otelSpan") Span span,
                                  @Advice.Enter Scope scope) {
            if (scope != null) {
                // exit attached context and end the span
                scope.close();
                // Same millisecond wall-clock end as the ack advice.
                span.end(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Advice for the error hook with only an exception. With no stored span to end, it starts a
     * span named publish ERROR under the current context and ends it when the hook returns.
     */
    public static class ProducerErrorTraceHookWithOnlyExceptionMethodAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static Scope before(@Advice.Argument(0) JCSMPException exception,
                                   @Advice.Local("otelSpan") Span span) {
            final Tracer tracer = GlobalOpenTelemetry.getTracer("solace-opentelemetry-jcsmp-integration",
                    VersionInfo.VERSION);
            
            // no message context is available here, so the error span is created under the current context

            Context context = Context.current();
                // Put the context on the stack
                Scope parentScope = context.makeCurrent();
                // The span has no destination or delivery mode attributes, since the hook receives
                // no message; if nothing is current it becomes a root span.
                span = tracer.spanBuilder("publish ERROR")
                    .setSpanKind(SpanKind.PRODUCER)
                    .setAttribute(MessagingAttribute.API_NAME.toString(), "jcsmp")
                    .setAttribute(MessagingAttribute.API_VERSION.toString(), new JCSMPVersion().getSwVersion())
                    .setAttribute(MessagingAttribute.OPERATION.toString(), "publish")
                    .setAttribute(MessagingAttribute.OPERATION_TYPE.toString(), "publish")
                    .setAttribute(MessagingAttribute.SYSTEM.toString(), "SolacePubSub+")
                    .setAttribute(MessagingAttribute.ERROR_TYPE.toString(), exception.getClass().getName())
                    .setParent(context)
                    .startSpan();  // ended on the exit advice
                // register error
                span.recordException(exception);
                // Set on enter, so the span reports the exception even when the hook itself
                // completes normally.
                span.setStatus(StatusCode.ERROR);
                // Re-entering the current context only yields a scope for onExit to close; it
                // changes nothing while the hook runs.
                return parentScope;
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Thrown Throwable throwable,
                                  @Advice.Local("otelSpan") Span span,
                                  @Advice.Enter Scope scope) {
            // A throwable from the hook is added as a second exception event and replaces
            // ERROR_TYPE with its own class name.
            if (throwable != null) {
                span.setAttribute(MessagingAttribute.ERROR_TYPE.toString(), throwable.getClass().getName());
                span.recordException(throwable);
                span.setStatus(StatusCode.ERROR);
            }
            // can close the scope and span
            scope.close();
            // Ended with the default end time, unlike the millisecond wall-clock time used by the
            // advice that end stored spans.
            span.end();
        }
    }

    /**
     * Advice for the unacked hook. It marks the span in the given Context as failed with a new
     * JCSMPException, since the hook supplies no exception of its own, and onExit ends it.
     */
    @SuppressWarnings("unused")
    public static class ProducerUnAckedTraceHookMethodAdvice {
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static Scope before(@Advice.Argument(0) Object contextObj,
                                   @Advice.Local("otelSpan") Span span) {
            Logger logger = Logger.getLogger(ProducerUnAckedTraceHookMethodAdvice.class.getName());
            if (contextObj != null) {
                if (contextObj instanceof Context) {
                    Context context = (Context)contextObj;
                    // Put the context on the stack
                    Scope parentScope = context.makeCurrent();
                    // safe to pick the top of the stack span
                    span = Span.fromContext(context);
                    // register error
                    span.setAttribute(MessagingAttribute.ERROR_TYPE.toString(), JCSMPException.class.getName());
                    // ERROR_TYPE is set to the JCSMPException class name to match the exception
                    // recorded just below.
                    span.setStatus(StatusCode.ERROR);
                    // Created only to be recorded as an exception event; it is never thrown.
                    JCSMPException cause = new JCSMPException("Published message was never acknowledged");
                    span.recordException(cause);
                    return parentScope; // close it on the exit advice
                } else {
                    logger.log(Level.SEVERE, "Unexpected context type: " + contextObj.getClass().getName());
                    return null;
                }
            } else {
                logger.log(Level.SEVERE,"No context set on the message");
                return null;
            }
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@Advice.Local("otelSpan") Span span,
                                  @Advice.Enter Scope scope) {
            // Same end rule as the ack advice: nothing happens unless before returned a scope.
            if (scope != null) {
                // exit attached context and end the span 
                scope.close();
                span.end(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            }
        }
    }
}
