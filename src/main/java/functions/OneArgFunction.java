package functions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** A function of one argument; as a Kotlin (T) -> Unit callback it hands the argument to apply. */
public interface OneArgFunction extends Function1<Object, Unit> {
    Object apply(Object obj);

    @Override
    default Unit invoke(Object obj) {
        apply(obj);
        return Unit.INSTANCE;
    }
}
