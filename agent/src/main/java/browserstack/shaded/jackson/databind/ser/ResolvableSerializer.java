package browserstack.shaded.jackson.databind.ser;

import browserstack.shaded.jackson.databind.JsonMappingException;
import browserstack.shaded.jackson.databind.SerializerProvider;

/**
 * Interface that can be implemented by serializers that need
 * additional resolution operation after construction.
 * 
 */
public interface ResolvableSerializer
{
    /**
     * Method that is needed for initializing serializers
     * so that they can create nested serializers.
     * 
     * @throws JsonMappingException if resolving of serializer fails
     */
    public void resolve(SerializerProvider provider) throws JsonMappingException;
}
