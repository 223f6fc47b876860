package wt.method;

import java.io.Serializable;

final class FeedbackWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    final MethodFeedback feedback;

    FeedbackWrapper(MethodFeedback feedback) {
        this.feedback = feedback;
    }
}
