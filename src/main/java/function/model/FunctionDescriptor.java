package function.model;

import base.Annotatable;

public interface FunctionDescriptor<R> extends Scope<R>, Annotatable<R> {
    /**
     * Only isSuspend overrides an inherited declaration; the other flags are declared here first.
     */
    @Override
    boolean isSuspend();
    boolean isInline();
    boolean isExternal();
    boolean isOperator();
    boolean isInfix();
}
