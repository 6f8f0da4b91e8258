package browserstack.shaded.jackson.databind.ser;

import browserstack.shaded.jackson.databind.BeanProperty;
import browserstack.shaded.jackson.databind.JsonMappingException;
import browserstack.shaded.jackson.databind.JsonSerializer;
import browserstack.shaded.jackson.databind.SerializerProvider;

/**
 * Interface that can be implemented by serializers that need contextual
 * information, such as type information and/or property which value is
 * being serialized.
 */
public interface ContextualSerializer
{
    /**
     * Fluent factory method that will construct (if necessary) and return
     * serializer that can handle values
     * (bean properties, collection/array entries, other types contained)
     * for which serializer was directly requested.
     *<p>
     * Note that in many cases method can just return <code>this</code> if
     * no changes are needed.
     *
     * @param prov Serializer provider to use for accessing configuration and other serializers
     * @param property Entry in bean properties that contains serializer we
     *   are getting called for; null if (but not necessarily) serializer
     *   for a root value.
     *
     * @return Serializer specifically configured for given property or root value.
     */
    public JsonSerializer<?> createContextual(SerializerProvider prov,
            BeanProperty property) throws JsonMappingException;
}
