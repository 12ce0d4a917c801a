package com.galdafen.ettp.editors.utt;

import com.galdafen.trace.structure.Trace;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

/**
 * This label provider tries to make the utt tree look more pretty then it usually
 * does.
 */
public class TraceLabelProvider implements ILabelProvider {

    /** Node Text converter */
    private final ValueToTextConverter converter = new ValueToTextConverter();

    /** Are the short signatures used */
    private boolean shortSignatures = false;

    /**
     * This is a node to text string converter
     * @see com.galdafen.trace.structure.Trace.Trace_Visitor
     */
    private class ValueToTextConverter implements Trace.Trace_Visitor {

        /** Converted text */
        private String text = null;

        /** Returns the text reperesentation of the node */
        public String getText() {
            return text;
        }

        /**
         * Visits the test instance node
         *
         * @param node Node representing the instance
         */
        public void visitInstance(Trace.Instance node) {
            // Every visit overwrites text; getText returns only the result of the last visit.
            text = "Instance: " + node.getElementName();
        }

        /**
         * Visits a thread
         *
         * @param node Thread node
         */
        public void visitThread(Trace.Thread node) {
            text = "Thread: " + node.getId();
        }

        /**
         * Visits a scenario
         *
         * @param node (scenario node)
         */
        public void visitScenario(Trace.Scenario node) {
            text = "Scenario: " + node.getName();
        }

        /**
         * Visits the state node
         *
         * @param node State node
         */
        public void visitState(Trace.State node) {
            text = "State: " + node.getValue();
        }

        /**
         * Visits the transition
         *
         * @param node Transition node
         */
        public void visitTransition(Trace.Transition node) {
            text = "Transition: " + node.getName();
        }

        /**
         * Visits a model call
         *
         * @param node Model call node
         */
        public void visitModelCall(Trace.ModelCall node) {
            // The short form applies only while shortSignatures is on; the index holds full
            // signatures unless its own shortSignatures is called.
            String signature = node.getCallInfo().getSignature();
            // A call cut off before its operation message has no signature yet.
            if (shortSignatures && signature != null) {
                signature = shortSignature(signature);
            }
            text = "Model: " + signature;
        }

        /**
         * Visits the oracle call
         *
         * @param node Oracle call node
         */
        public void visitOracleCall(Trace.OracleCall node) {
            String signature = node.getSignature();
            // Oracle signatures come from the node itself, not from a call info.
            text = "Oracle: " + (shortSignatures ? shortSignature(signature) : signature);
        }

        /**
         * Visits the precondition
         *
         * @param node Precondition node
         */
        public void visitPrecondition(Trace.Precondition node) {
            text = "Precondition";
        }

        /**
         * Visits implementation call
         *
         * @param node Implementation call node
         */
        public void visitImplementationCall(Trace.ImplementationCall node) {
            // Uses the short call form whether or not shortSignatures is on.
            text = "Implementation: " + node.getCallInfo().getShortCall();
        }

        /**
         * Visits Serialization block
         *
         * @param node Serialization block node
         */
        public void visitSerializationBlock(Trace.SerializationBlock node) {
            text = "Serialization";
        }

        /**
         * Visits invariant
         *
         * @param node Node
         */
        public void visitInvariant(Trace.Invariant node) {
            text = "Invariant: " + node.getSignature();
        }

        /**
         * Visits the call info
         *
         * @param node Node
         */
        public void visitCallInfo(Trace.CallInfo node) {
            text = "Call: " + node.getShortCall();
        }

        /**
         * Visits the exception message
         *
         * @param node Exception message node
         */
        public void visitExceptionMessage(Trace.ExceptionMessage node) {
            text = "Exception: " + node.getInfo();
        }

        /**
         * Visits the value
         *
         * @param node Value
         */
        public void visitValue(Trace.Value node) {
            String kind = null;

            StringBuffer buffer = new StringBuffer();

            // A kind not listed below leaves kind null, which append writes as the text "null".
            if (node.getKind() == Trace.ValueKind.ARGUMENT) {
                kind = "argument";
            } else if (node.getKind() == Trace.ValueKind.ARGUMENT_OUT) {
                kind = "argument out";
            } else if (node.getKind() == Trace.ValueKind.CHANNEL) {
                kind = "channel";
            } else if (node.getKind() == Trace.ValueKind.EXCEPTION) {
                kind = "exception";
            } else if (node.getKind() == Trace.ValueKind.GENSTATE) {
                kind = "genstate";
            } else if (node.getKind() == Trace.ValueKind.ITERATION_VARIABLE) {
                kind = "iteration variable";
            } else if (node.getKind() == Trace.ValueKind.PARAMETER) {
                kind = "parameter";
            } else if (node.getKind() == Trace.ValueKind.POST_VALUE) {
                kind = "post value";
            } else if (node.getKind() == Trace.ValueKind.PRE_VALUE) {
                kind = "pre value";
            } else if (node.getKind() == Trace.ValueKind.RESULT) {
                kind = "result";
            } else if (node.getKind() == Trace.ValueKind.SCENARIO_METHOD) {
                kind = "scenario method";
            } else if (node.getKind() == Trace.ValueKind.TEST_ENGINE_PROPERTY) {
                kind = "test engine property";
            } else if (node.getKind() == Trace.ValueKind.TIMESTAMP) {
                kind = "timestamp";
            } else if (node.getKind() == Trace.ValueKind.UNKNOWN) {
                kind = "unknown";
            }
            
            // Example labels: "argument : int x = 5" with type, name and value; "result : 5" with
            // a value only.
            buffer.append(kind).append(" :");
            
            // The " =" is written only when a type or name came before it, so it never follows the
            // colon directly.
            boolean showEquals = false;
            
            if (node.getType() != null && !"".equals(node.getType())) {
            	buffer.append(" ").append(node.getType());
            	showEquals = true;
            }
            
            if (node.getName() != null && !"".equals(node.getName())) {
                // Presence is tested with getName, but the text shown comes from getPureName.
                buffer.append(" ").append(node.getPureName());
                showEquals = true;
            }
            
            if (node.getValue() != null && !"".equals(node.getValue())) {
                if (showEquals) {
                    buffer.append(" =");
                }
                buffer.append(" ").append(node.getPureValue());
            }
            text = buffer.toString();
        }

        /**
         * Visits the information message
         *
         * @param node Node
         */
        public void visitInfoMessage(Trace.InfoMessage node) {
            // Line breaks become spaces so the label stays on one line.
            text = "Info: " + node.getContent().replace('\n', ' ').trim();
        }

        /**
         * Visits the coverde branch
         *
         * @param node Node
         */
        public void visitCoveredBranch(Trace.CoveredBranch node) {
            text = "branch: " + node.getName();
        }

        /**
         * Visits the covered element
         *
         * @param node Node
         */
        public void visitCoveredElement(Trace.CoveredElement node) {
            text = "coverage_element : " + node.getElementId() + " of " + node.getCoverageId();
        }

        /**
         * Visits the covered formula
         *
         * @param node Node
         */
        public void visitCoveredFormula(Trace.CoveredFormula node) {
            // Shown as is, with no prefix, unlike the other kinds.
            text = node.getText();
        }

        /**
         * Visits covered mark
         *
         * @param node Node
         */
        public void visitCoveredMark(Trace.CoveredMark node) {
            text = "mark : " + node.getName();
        }

        /**
         * Visits the abstract failure
         *
         * @param node Node
         */
        public void visitAbstractFailure(Trace.AbstractFailure node) {
            text = "Abstract failure"; // No data.
        }

        /**
         * Visits a failure
         *
         * @param node (failure node)
         */
        public void visitFailure(Trace.Failure node) {
            text = "Failure: " + node.getException().getInfo();
        }

        /**
         * Visits a structural failure
         *
         * @param node Structural failure node
         */
        public void visitStructuralFailure(Trace.StructuralFailure node) {
            text = "Structural failure: " + node.getMessage();
        }

        /**
         * Visits the coverage structure
         *
         * @param node (coverage structure root)
         */
        public void visitCoverageStructure(Trace.CoverageStructure node) {
            text = "Coverage structure";
        }

    }

    /**
     * This function makes the full signature short
     *
     * @param signature Full signature input
     * @return Method name with its arguments, without return type and qualifier
     */
    public static String shortSignature(String signature) {
        // Example: "public static int a.b.C.foo(int x)" becomes "foo(int x)". The signature must
        // not be null.
        int dot = signature.indexOf('(');
        int space = -1;
        if (dot != -1) {
            // Searching back from the parenthesis ignores spaces inside the argument list.
            space = signature.lastIndexOf(" ", dot);
        } else {
            // With no parenthesis, everything after the last space is kept and no qualifier is
            // cut. For example, "int a.b.f" gives "a.b.f".
            space = signature.lastIndexOf(" ");
        }

        if (space != -1) {
            signature = signature.substring(space + 1);

            // And correcting dot in the string :(
            if (dot != -1) {
                // Cutting the prefix shifts positions, so the parenthesis is searched for again.
                dot = signature.indexOf('(');
            }
        }

        // And finally cutting the string
        if (dot != -1) {
            // With no dot before the parenthesis this is -1, and substring(0) keeps the whole
            // string.
            dot = signature.substring(0, dot).lastIndexOf('.');
            return signature.substring(dot + 1);
        } else {
            return signature;
        }
    }

    /**
     * Returns <code>true</code> if the label provider shows shorter call signatures.
     *
     * @return <code>true</code> if the signatures are shorter
     */
    public boolean isShortSignatures() {
        return shortSignatures;
    }

    /**
     * Depending on the parameter provider will show shorter calles in the feature
     *
     * @param shortSignatures Shorter calles?
     */
    public void setShortSignatures(boolean shortSignatures) {
        // No event is sent here; viewers must be refreshed for existing labels to change.
        this.shortSignatures = shortSignatures;
    }

    /**
     * Listeners are not kept, so viewers never get label-change notices from this provider.
     */
    public void addListener(ILabelProviderListener listener) {}

    public void dispose() {}

    public boolean isLabelProperty(Object element, String property) {
        // No property change ever requires a label update.
        return false;
    }

    public void removeListener(ILabelProviderListener listener) {}

    /**
     * Returns the image of the label; there are none.
     *
     * @param element Element
     * @return Always null
     */
    public Image getImage(Object element) {

        return null;
    }

    /**
     * Returns a valid text of the label.
     *
     * @param element Element
     * @return Text of the element label
     */
    public String getText(Object element) {
        if (element instanceof Trace) {
            Trace trace = (Trace) element;

            // The root trace is labelled by its description, not through the converter.
            return trace.getDescription();
        }

        if (element instanceof Trace.StructuralElement) {
            Trace.StructuralElement structuralElement = (Trace.StructuralElement) element;

            // The single converter keeps its result in a field, so accept and getText must run
            // back to back.
            structuralElement.accept(converter);

            return converter.getText();
        }

        // Anything else falls back to toString; a null element throws here.
        return element.toString();
    }
}
