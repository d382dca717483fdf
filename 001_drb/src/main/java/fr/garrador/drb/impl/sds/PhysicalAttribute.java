package fr.garrador.drb.impl.sds;

import fr.garrador.drb.DrbAttribute;
import fr.garrador.drb.DrbNode;
import fr.garrador.drb.value.Numeric;
import fr.garrador.drb.value.Value;

/**
 * A number describing a block (its occurrence count, offset or length): a constant, unbounded,
 * or given by a query on the data.
 */
class PhysicalAttribute {

    /**
     * The path, from the parent block, of the node whose value gives this number; null when there
     * is none. Steps are separated by '/': "..", "." or a child name with an optional 1-based
     * "[n]", as in "../header/count" or "item[2]".
     */
    String query = null;

    /**
     * 1: constant, 2: unbounded, 3: given by the query.
     */
    int type = 2;

    /**
     * The constant, or the value of a constant query once evaluated.
     */
    long value = 0;

    /**
     * True when the query gives the same value for every occurrence, so it is evaluated once.
     */
    boolean constant = false;

    /**
     * True once a constant query has been evaluated.
     */
    private boolean evaluated = false;

    int getType() {
        return type;
    }

    /**
     * @return The constant.
     */
    long getValue() {
        return value;
    }

    /**
     * @param context The parent block the query starts from.
     * @return The constant, or the value of the query.
     */
    long getValue(DrbNode context) {
        if (query==null || (constant && evaluated)) return value;
        long result = evaluate(context);
        if (constant) {
            value = result;
            evaluated = true;
        }
        return result;
    }

    /**
     * @return 1 when the value is the same for every occurrence, 2 otherwise.
     */
    int getOccurrenceType() {
        return (query==null || constant) ? 1 : 2;
    }

    /**
     * Reads the attribute from its sdf node: a "query" attribute with a "constant" flag, or the
     * value "unbounded" or a number.
     */
    void parse(DrbNode node) {
        query = getAttribute(node, "query");
        if (query!=null) {
            type = 3;
            constant = "true".equals(getAttribute(node, "constant"));
        } else {
            String text = node.getValue()==null ? "" : node.getValue().toString().trim();
            if (text.equals("unbounded")) {
                type = 2;
            } else {
                type = 1;
                value = Long.parseLong(text);
            }
        }
    }

    /**
     * @return The value of the named attribute of the node, null when the node has none.
     */
    static String getAttribute(DrbNode node, String name) {
        DrbAttribute attribute = node.getAttribute(name);
        if (attribute==null || attribute.getValue()==null) return null;
        return attribute.getValue().toString();
    }

    /**
     * Follows the query from the context and returns the value reached as a whole number.
     */
    private long evaluate(DrbNode context) {
        DrbNode node = context;
        String[] steps = query.split("/");
        for (int i=0; i<steps.length && node!=null; i++) {
            String step = steps[i];
            if (step.length()==0 || step.equals(".")) continue;
            if (step.equals("..")) {
                node = node.getParent();
                continue;
            }
            int occurrence = 1;
            int bracket = step.indexOf('[');
            if (bracket>=0) {
                occurrence = Integer.parseInt(step.substring(bracket+1, step.indexOf(']')));
                step = step.substring(0, bracket);
            }
            node = node.getNamedChild(step, occurrence);
        }
        Value result = node==null ? null : node.getValue();
        if (result==null) {
            throw new StaticException("The query \""+query+"\" gives no value.");
        }
        return ((Numeric)result.convertTo(5)).longValue();
    }
}
