// Stand-in for the Mapbox Maps SDK v9 Expression: builds the expression JSON and evaluates the
// filter operators the app uses against a feature.
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

import java.util.ArrayList;
import java.util.List;

/**
 * Only get, has, all, >=, < and to-number can be evaluated in this stub. Any other operator throws
 * UnsupportedOperationException, including to-string, which the class can still build. Mapbox's
 * renderer evaluates every operator of the style specification.
 */
public class Expression {

    private final String operator;
    private final Expression[] arguments;

    public Expression(String operator, Expression... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression literal(Object value) {
        return new ExpressionLiteral(value);
    }

    public static Expression get(String key) {
        return new Expression("get", literal(key));
    }

    public static Expression has(String key) {
        return new Expression("has", literal(key));
    }

    public static Expression all(Expression... input) {
        return new Expression("all", input);
    }

    public static Expression gte(Expression left, Expression right) {
        return new Expression(">=", left, right);
    }

    public static Expression lt(Expression left, Expression right) {
        return new Expression("<", left, right);
    }

    public static Expression toNumber(Expression... input) {
        return new Expression("to-number", input);
    }

    public static Expression toString(Expression input) {
        return new Expression("to-string", input);
    }

    /** Parses the expression's JSON, e.g. ["get", "name"]. */
    public static Expression raw(String expression) {
        return fromJson(JsonParser.parseString(expression));
    }

    private static Expression fromJson(JsonElement element) {
        if (!element.isJsonArray()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            return literal(primitive.isString() ? primitive.getAsString()
                    : primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsNumber());
        }
        JsonArray array = element.getAsJsonArray();
        Expression[] args = new Expression[array.size() - 1];
        for (int i = 1; i < array.size(); i++) {
            args[i - 1] = fromJson(array.get(i));
        }
        return new Expression(array.get(0).getAsString(), args);
    }

    public Object[] toArray() {
        List<Object> array = new ArrayList<>();
        array.add(operator);
        for (Expression argument : arguments) {
            array.add(argument instanceof ExpressionLiteral ? ((ExpressionLiteral) argument).value : argument.toArray());
        }
        return array.toArray();
    }

    /** The value of this expression for the feature (filter operators only). */
    public Object evaluate(Feature feature) {
        switch (operator) {
            case "get":
                return value(feature.getProperty((String) arguments[0].evaluate(feature)));
            case "has":
                return feature.hasProperty((String) arguments[0].evaluate(feature));
            case "all":
                for (Expression argument : arguments) {
                    if (!Boolean.TRUE.equals(argument.evaluate(feature))) {
                        return false;
                    }
                }
                return true;
            case ">=":
                return compare(feature) >= 0;
            case "<":
                return compare(feature) < 0;
            case "to-number":
                Object value = arguments[0].evaluate(feature);
                return value == null ? 0.0 : value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
            default:
                throw new UnsupportedOperationException(operator);
        }
    }

    private int compare(Feature feature) {
        Object left = arguments[0].evaluate(feature);
        Object right = arguments[1].evaluate(feature);
        if (left instanceof Number && right instanceof Number) {
            return Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    private static Object value(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) {
            return element;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        return primitive.isNumber() ? primitive.getAsDouble()
                : primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[\"").append(operator).append("\"");
        for (Expression argument : arguments) {
            builder.append(", ").append(argument);
        }
        return builder.append("]").toString();
    }

    private static class ExpressionLiteral extends Expression {

        private final Object value;

        ExpressionLiteral(Object value) {
            super("literal");
            this.value = value;
        }

        @Override
        public Object evaluate(Feature feature) {
            return value;
        }

        @Override
        public String toString() {
            return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
        }
    }
}
