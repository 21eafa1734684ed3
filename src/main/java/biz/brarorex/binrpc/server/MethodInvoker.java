/*
 * Invokes a public method on a target, chosen by name and by the runtime types of the arguments.
 * Integer, Double and Boolean arguments are matched as int, double and boolean parameters, so a
 * method that takes the wrapper types is not found; any other argument matches only its exact
 * class. Failures in lookup or invocation become RPCFault, while an RPCFault thrown by the method
 * itself is passed through unchanged.
 */
package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.RPCFault;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Simple method invoker that locates a public method with matching name and argument types.
 */
public class MethodInvoker implements RPCHandler {

    private Object _target;
    private Class _targetClass;

    public MethodInvoker(Object target) {
        _target = target;
        // A Class target resolves methods on that class; instance methods then fail at invoke
        // because the receiver is the Class object.
        _targetClass = target instanceof Class ? (Class) target : target.getClass();
    }

    public Object execute(String methodName, Vector argsIn) throws RPCFault {
        Class[] argTypes = null;
        Object[] args = null;
        if (argsIn != null) {
            args = new Object[argsIn.size()];
            argTypes = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
                Object arg = argsIn.get(i);
                args[i] = arg;
                if (arg instanceof Integer) {
                    argTypes[i] = Integer.TYPE;
                } else if (arg instanceof Double) {
                    argTypes[i] = Double.TYPE;
                } else if (arg instanceof Boolean) {
                    argTypes[i] = Boolean.TYPE;
                } else {
                    // A null argument fails here with NullPointerException, which this method does
                    // not catch.
                    argTypes[i] = arg.getClass();
                }
            }
        }
        Method method = null;

        // Strip off 'object name' if user didn't mean to use it
        int dotIndex = methodName.lastIndexOf('.');
        if (dotIndex >= 0 && dotIndex <= methodName.length()) {
            // A name like "calc.add" becomes "add"; a name without a dot is kept as it is.
            methodName = methodName.substring(dotIndex + 1);
        }

        try {
            // A null argTypes looks up a method with no parameters.
            method = _targetClass.getMethod(methodName, argTypes);
        } catch (Exception e) {
            throw new RPCFault("UNKNOWN_METHOD", "Method '" + methodName + "' not found with these arguments.", e);
        }
        // Methods inherited from Object, such as toString or hashCode, are refused even though
        // they are public.
        if (method.getDeclaringClass() == Object.class) {
            throw new RPCFault("UNKNOWN_METHOD", "No method found");
        }
        // Void methods are rejected before invocation, so they never run.
        if (method.getReturnType() == Void.TYPE) {
            throw new RPCFault("ERROR", "void return types for handler methods not supported");
        }
        Object result = null;
        try {
            result = method.invoke(_target, args);
        } catch (InvocationTargetException invokeEx) {
            Throwable t = invokeEx.getTargetException();
            if (t instanceof RPCFault) {
                throw (RPCFault) t;
            } else {
                // Any other exception from the method becomes an "ERROR" fault that carries the
                // cause's message.
                throw new RPCFault("ERROR", t.getMessage(), t);
            }
        } catch (Exception e) {
            // Access or argument errors raised by invoke itself are reported as UNKNOWN_METHOD.
            throw new RPCFault("UNKNOWN_METHOD", e.getMessage(), e);
        }

        return result;
    }
}
