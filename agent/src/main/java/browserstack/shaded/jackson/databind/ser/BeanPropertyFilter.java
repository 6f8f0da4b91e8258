package browserstack.shaded.jackson.databind.ser;

import browserstack.shaded.jackson.core.JsonGenerator;
import browserstack.shaded.jackson.databind.JsonMappingException;
import browserstack.shaded.jackson.databind.SerializerProvider;
import browserstack.shaded.jackson.databind.jsonFormatVisitors.JsonObjectFormatVisitor;
import browserstack.shaded.jackson.databind.node.ObjectNode;

/**
 * Matching callback object called to let provider know whether property should
 * be included or not.
 * Basically called for call bound properties (in case of beans), and any time schema information
 * is being accessed.
 *
 * @deprecated Use the vastly more extensible {@link PropertyFilter} instead.
 */
@Deprecated
public interface BeanPropertyFilter
{
    /**
     * Method called to determine if a bean property should be serialized or not.
     * Called for each property, when serializing, other than "unwrapped" ones.
     *
     * @param bean Bean instance containing property to check
     * @param jgen Generator to use for actual serialization
     * @param provider Serializer provider to use for context information
     * @param writer Property-value object writer to use for value serialization
     *
     * @throws Exception If serialization operation fails for some reason
     */
    void serializeAsField(Object bean, JsonGenerator jgen,
            SerializerProvider provider, BeanPropertyWriter writer) throws Exception;

    /**
     * Callback method called to let filter know that its filtering
     * will be applied to the property, either itself (if type is primitive
     * non-structured type), or to its contents (if type is structured, such as
     * {@link java.util.List} or array).
     *<p>
     * Filter is supposed to assign appropriate schema property to specified ObjectNode
     *
     * @param writer Property that is being described
     * @param propertyHint "Hint" to use as basis for schema (type of the property
     * itself, or significant type for container(s), if applicable)
     * @param provider Serializer provider
     *
     * @deprecated Use the variant taking a {@link JsonObjectFormatVisitor} instead.
     */
    @Deprecated
    void depositSchemaProperty(BeanPropertyWriter writer,
    		ObjectNode propertyHint, SerializerProvider provider) throws JsonMappingException;

    /**
     * Callback method called to let filter know that its filtering
     * will be applied to the property, either itself (if type is primitive
     * non-structured type), or to its contents (if type is structured, such as
     * {@link java.util.List} or array).
     *<p>
     * Filter is supposed to report the property to the given visitor
     *
     * @param writer Property that is being described
     * @param objectVisitor visitor to accept property visit
     * @param provider Serializer provider
     */
    void depositSchemaProperty(BeanPropertyWriter writer,
    		JsonObjectFormatVisitor objectVisitor, SerializerProvider provider)
    				throws JsonMappingException;
}
