/**
 * One step of a licence request: begun before the request, then done or failed with its answer.
 */
interface Step
{
    void onBegin();

    void onDone();

    void onFail(Exception reason);
}
