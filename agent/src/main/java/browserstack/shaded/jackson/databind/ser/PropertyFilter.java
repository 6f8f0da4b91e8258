/*
 * Callback contract used while serializing to decide whether and how a property or element gets
 * written through its PropertyWriter, and while building a schema or format description to report
 * properties.
 */
package browserstack.shaded.jackson.databind.ser;

import browserstack.shaded.jackson.core.JsonGenerator;
import browserstack.shaded.jackson.databind.JsonMappingException;
import browserstack.shaded.jackson.databind.SerializerProvider;
import browserstack.shaded.jackson.databind.jsonFormatVisitors.JsonObjectFormatVisitor;
import browserstack.shaded.jackson.databind.node.ObjectNode;

public interface PropertyFilter
{
    /**
     * The throws Exception clause lets any failure from writing the value pass straight to the
     * caller.
     */
    void serializeAsField(Object pojo, JsonGenerator gen, SerializerProvider prov,
            PropertyWriter writer)
            throws Exception;

    void serializeAsElement(Object elementValue, JsonGenerator gen, SerializerProvider ctxt,
            PropertyWriter writer)
            throws Exception;

    /**
     * @deprecated Use {@link #depositSchemaProperty(PropertyWriter, JsonObjectFormatVisitor, SerializerProvider)} instead
     */
    @Deprecated
    public void depositSchemaProperty(PropertyWriter writer,
    		ObjectNode propertiesNode, SerializerProvider provider) throws JsonMappingException;

    /**
     * Reports the property to a format visitor instead of filling an ObjectNode.
     */
    public void depositSchemaProperty(PropertyWriter writer,
    		JsonObjectFormatVisitor objectVisitor, SerializerProvider provider)
    				throws JsonMappingException;
}
