/*
 * Scans the classpath for step and hook methods, then drives gauge-java's processors by hand
 * through one spec: spec start, scenario start, two step executions, scenario end and spec end,
 * each a protobuf Message built around the same ExecutionInfo. Each reply's status is printed as
 * passed or failed with its error message. A failed step only prints, so once every message has
 * been sent the JVM exits with 0.
 */
package example;

import com.thoughtworks.gauge.ClassInstanceManager;
import com.thoughtworks.gauge.execution.parameters.parsers.base.ParameterParsingChain;
import com.thoughtworks.gauge.processor.ExecuteStepProcessor;
import com.thoughtworks.gauge.processor.IMessageProcessor;
import com.thoughtworks.gauge.processor.ScenarioExecutionEndingProcessor;
import com.thoughtworks.gauge.processor.ScenarioExecutionStartingProcessor;
import com.thoughtworks.gauge.processor.SpecExecutionEndingProcessor;
import com.thoughtworks.gauge.processor.SpecExecutionStartingProcessor;
import com.thoughtworks.gauge.registry.StepRegistry;
import com.thoughtworks.gauge.scan.ClasspathScanner;
import com.thoughtworks.gauge.scan.HooksScanner;
import com.thoughtworks.gauge.scan.StepsScanner;
import gauge.messages.Messages.ExecuteStepRequest;
import gauge.messages.Messages.ExecutionInfo;
import gauge.messages.Messages.Message;
import gauge.messages.Messages.Message.MessageType;
import gauge.messages.Messages.ScenarioExecutionEndingRequest;
import gauge.messages.Messages.ScenarioExecutionStartingRequest;
import gauge.messages.Messages.ScenarioInfo;
import gauge.messages.Messages.SpecExecutionEndingRequest;
import gauge.messages.Messages.SpecExecutionStartingRequest;
import gauge.messages.Messages.SpecInfo;
import gauge.messages.Spec.Parameter;

/**
 * Plays the Gauge runner's part for one spec with one scenario: it hands gauge-java's own message
 * processors (which the runner reaches over gRPC) the messages the runner would send, in the order
 * it sends them. Spec: specs/example.spec, scenario "Pages are accessible" with two steps
 * "Open <url>".
 */
public class GaugeRunnerPart {
    public static void main(String[] args) throws Exception {
        // ExecuteStepProcessor later looks steps up in this registry, so the scan that fills it
        // must finish before any step message is sent.
        StepRegistry registry = new StepRegistry();
        new ClasspathScanner().scan(new StepsScanner(registry), new HooksScanner());
        // The one ClassInstanceManager is passed to every processor, so they all create or look up
        // step-class instances through the same manager.
        ClassInstanceManager instances = new ClassInstanceManager();

        // Built once and reused in every start and end request, so each one carries the same spec
        // name, file and tags.
        SpecInfo spec = SpecInfo.newBuilder().setName("Example").setFileName("specs/example.spec").addTags("web").build();
        ScenarioInfo scenario = ScenarioInfo.newBuilder().setName("Pages are accessible").addTags("a11y").build();
        ExecutionInfo info = ExecutionInfo.newBuilder().setCurrentSpec(spec).setCurrentScenario(scenario).build();

        send("spec start", new SpecExecutionStartingProcessor(instances), Message.newBuilder()
                .setMessageType(MessageType.SpecExecutionStarting)
                .setSpecExecutionStartingRequest(SpecExecutionStartingRequest.newBuilder().setCurrentExecutionInfo(info)).build());
        send("scenario start", new ScenarioExecutionStartingProcessor(instances), Message.newBuilder()
                .setMessageType(MessageType.ScenarioExecutionStarting)
                .setScenarioExecutionStartingRequest(ScenarioExecutionStartingRequest.newBuilder().setCurrentExecutionInfo(info)).build());
        // One step request per URL; the parsed text holds the parameter as {} and the URL travels
        // separately as one static parameter, while the actual text shows it quoted.
        for (String url : new String[] {"https://www.example.com/", "https://www.example.org/"}) {
            // A new processor and ParameterParsingChain per step; the chain turns the static value
            // into the method's String argument.
            send("step Open " + url, new ExecuteStepProcessor(instances, new ParameterParsingChain(), registry), Message.newBuilder()
                    .setMessageType(MessageType.ExecuteStep)
                    .setExecuteStepRequest(ExecuteStepRequest.newBuilder().setParsedStepText("Open {}")
                            .setActualStepText("Open \"" + url + "\"")
                            .addParameters(Parameter.newBuilder().setParameterType(Parameter.ParameterType.Static).setValue(url))).build());
        }
        // Scenario end goes before spec end, the starts in reverse, so the spec's after hooks run
        // after the scenario's.
        send("scenario end", new ScenarioExecutionEndingProcessor(instances), Message.newBuilder()
                .setMessageType(MessageType.ScenarioExecutionEnding)
                .setScenarioExecutionEndingRequest(ScenarioExecutionEndingRequest.newBuilder().setCurrentExecutionInfo(info)).build());
        send("spec end", new SpecExecutionEndingProcessor(instances), Message.newBuilder()
                .setMessageType(MessageType.SpecExecutionEnding)
                .setSpecExecutionEndingRequest(SpecExecutionEndingRequest.newBuilder().setCurrentExecutionInfo(info)).build());
        // gauge-java's own runtime ends its JVM this way once the runner has asked it to stop.
        System.exit(0);
    }

    /**
     * Processes one message synchronously and reads the failed flag from the reply; if the reply
     * has no execution status, protobuf defaults give false, so it prints passed.
     */
    private static void send(String what, IMessageProcessor processor, Message message) {
        Message reply = processor.process(message);
        boolean failed = reply.getExecutionStatusResponse().getExecutionResult().getFailed();
        // For example, a failed first step prints "[gauge runner part] step Open <url>: failed: "
        // followed by the error message.
        System.out.println("[gauge runner part] " + what + ": " + (failed ? "failed: "
                + reply.getExecutionStatusResponse().getExecutionResult().getErrorMessage() : "passed"));
    }
}
