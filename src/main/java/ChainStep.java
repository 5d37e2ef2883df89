/**
 * A Step that wraps the owner's progress display around another step. onBegin shows progress and
 * then forwards; onDone and onFail hide it and then forward. With no next step, a failure goes to
 * owner.handleFailure instead.
 */
final class ChainStep
    implements Step
{
    private final LicenseChecker owner;
    private final Step next;

    public ChainStep(LicenseChecker owner, Step next)
    {
        this.owner = owner;
        this.next = next;
    }

    public final void onDone()
    {
        owner.hideProgress();

        if (next != null)
        {
            next.onDone();
        }
    }

    public final void onFail(Exception e)
    {
        owner.hideProgress();

        if (next != null)
        {
            next.onFail(e);
            return;
        }

        owner.handleFailure(e);
    }

    public final void onBegin()
    {
        owner.showProgress();

        if (next != null)
        {
            next.onBegin();
        }
    }
}
