package com.calnelor.ultraman.oqsengine.sdk.transactional;

import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Runs methods marked with OqsTransactional through the transaction manager, with the
 * annotation's propagation, timeout and name; whatever the method throws comes out unchanged.
 */
@Aspect
public class OqsTransactionalAOP {

    private final OqsTransactionManager transactionManager;

    public OqsTransactionalAOP(OqsTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    /**
     * The manager takes a Callable, so a non-Exception throwable of the method travels wrapped in
     * TransactionWrapperException and is unwrapped here.
     */
    @Around("@annotation(oqsTransactional)")
    public Object transactionExecution(ProceedingJoinPoint pjp, OqsTransactional oqsTransactional) throws Throwable {
        try {
            return transactionManager.transactionExecution(oqsTransactional.propagation(), oqsTransactional.timeout(),
                    oqsTransactional.name(), null, null, () -> {
                        try {
                            return pjp.proceed();
                        } catch (Throwable t) {
                            // Callable.call may only throw Exception; other throwables, such as
                            // Errors, are wrapped so they can pass through the manager.
                            if (t instanceof Exception) {
                                throw (Exception) t;
                            }
                            throw new TransactionWrapperException(t);
                        }
                    });
        } catch (TransactionWrapperException ex) {
            // The manager rethrows the callable's throwable unchanged, so the wrapper arrives here
            // and the original Error or Throwable is thrown on.
            throw ex.getCause();
        }
    }
}
